/*
 * Record that binds a command code and its message type to the handler that processes it; lists of
 * these are what an IMessengerComponent returns from getCmdHandler. Fields are set once in the
 * constructor and have no setters.
 */
package com.callevex.sc.rdc.messenger.message;

import com.callevex.sc.rdc.messenger.message.handler.AbstractMessageHandler;

/**
 * 消息处理器定义
 */
public class CmdMessageHandlerDef {
    /**
     * 指令码
     */
    private String command;
    /**
     * 消息类型
     */
    private MessageType messageType;
    /**
     * 消息处理接口
     */
    private AbstractMessageHandler messageHandler;

    /**
     * No argument is checked, so a null command, type or handler is stored as given.
     */
    public CmdMessageHandlerDef(String command, MessageType messageType, AbstractMessageHandler messageHandler) {
        this.command = command;
        this.messageType = messageType;
        this.messageHandler = messageHandler;
    }

    public String getCommand() {
        return command;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public AbstractMessageHandler getMessageHandler() {
        return messageHandler;
    }

    @Override
    public String toString() {
        // The handler is printed through its own toString.
        return "CmdMessageHandlerDef{" +
                "command='" + command + '\'' +
                ", messageType=" + messageType +
                ", messageHandler=" + messageHandler +
                '}';
    }
}
