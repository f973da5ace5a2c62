/*
 * The command message that nodes exchange and that DBStoreServer stores. It holds an ID and an
 * optional group ID, a command name, a type, a queue, a trace of sender and receiver, and a
 * Serializable body. It also has flags for local storage, priority and RPC timeout. DBStoreServer
 * writes it as fastjson text with class names and rebuilds it with parseObject, so fields that
 * must survive storage need a getter and setter, and getBaseInfo is kept out of the JSON.
 */
package com.callevex.sc.rdc.messenger.message;

import com.alibaba.fastjson.annotation.JSONField;
import com.callevex.sc.rdc.messenger.model.MessageTrace;

import java.io.Serializable;

/**
 * 指令消息, 以fastjson JSON(WriteClassName)在节点间传送
 */
public class CmdMessage implements Serializable {

    /**
     * Key of the message in the local store tables; saving again with the same ID replaces the
     * stored content.
     */
    private String messageId;

    /**
     * 组消息ID, 文件消息的各指令消息以文件消息ID为组ID
     */
    private String groupMessageId;

    private String command;

    /**
     * Its name is stored in MESSAGE_TYPE; the store's unfinished-file query matches the name FILE.
     */
    private MessageType messageType;

    private String queueName;

    private MessageTrace messageTrace;

    /**
     * Typed Serializable so the message as a whole stays serializable.
     */
    private Serializable body;

    /**
     * 是否存入本地数据库
     */
    private boolean store = true;

    private int priority;

    /**
     * RPC超时毫秒数, 小于0时使用默认超时时间
     */
    private long rpcTimeOut = -1;

    /**
     * No-argument constructor used when a message is rebuilt from JSON.
     */
    public CmdMessage() {
    }

    /**
     * Stores the message locally by default.
     */
    public CmdMessage(MessageTrace messageTrace, String messageId, String command) {
        this(messageTrace, messageId, command, true);
    }

    public CmdMessage(MessageTrace messageTrace, String messageId, String command, boolean store) {
        this.messageTrace = messageTrace;
        this.messageId = messageId;
        this.command = command;
        this.store = store;
    }

    /**
     * 日志用的消息简要信息
     */
    @JSONField(serialize = false)
    public String getBaseInfo() {
        // Fields that are not set print as null, as in [cmd][id][null] for a message with no
        // group.
        return "[" + command + "][" + messageId + "][" + groupMessageId + "]";
    }

    /**
     * 构建返回本消息发送方的路径: 本消息的接收方成为发布方和发送方, 本消息的发送方成为接收方
     */
    public MessageTrace buildBackMessageTrace() {
        // A trace with sender A and receiver B yields one built from (B, B, A); a null
        // messageTrace throws NullPointerException.
        return new MessageTrace(messageTrace.getReceiver(), messageTrace.getReceiver(), messageTrace.getSender());
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getGroupMessageId() {
        return groupMessageId;
    }

    public void setGroupMessageId(String groupMessageId) {
        this.groupMessageId = groupMessageId;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public MessageTrace getMessageTrace() {
        return messageTrace;
    }

    public void setMessageTrace(MessageTrace messageTrace) {
        this.messageTrace = messageTrace;
    }

    public Serializable getBody() {
        return body;
    }

    public void setBody(Serializable body) {
        this.body = body;
    }

    public boolean isStore() {
        return store;
    }

    public void setStore(boolean store) {
        this.store = store;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public long getRpcTimeOut() {
        return rpcTimeOut;
    }

    public void setRpcTimeOut(long rpcTimeOut) {
        this.rpcTimeOut = rpcTimeOut;
    }

    @Override
    public String toString() {
        // Leaves out priority and rpcTimeOut.
        return "CmdMessage{" +
                "messageId='" + messageId + '\'' +
                ", groupMessageId='" + groupMessageId + '\'' +
                ", command='" + command + '\'' +
                ", messageType=" + messageType +
                ", queueName='" + queueName + '\'' +
                ", messageTrace=" + messageTrace +
                ", body=" + body +
                ", store=" + store +
                '}';
    }
}
