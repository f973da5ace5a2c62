/*
 * Serializable holder for the three nodes a message passes through: the one that published it, the
 * one that sent it and the one that receives it. The no-argument constructor and setters let a
 * JSON parser rebuild it, and toString prints all three nodes for logging.
 */
package com.callevex.sc.rdc.messenger.model;

import java.io.Serializable;

/**
 * <h4>{@link MessageTrace}</h4>
 * <p>功能描述: 消息经过的节点信息
 */
public class MessageTrace implements Serializable {

    private MessengerNode publisher;//消息发布器的节点信息
    private MessengerNode sender;//消息发送器的节点信息
    private MessengerNode receiver;//消息接受器的节点信息

    public MessageTrace() {
    }

    public MessageTrace(MessengerNode publisher, MessengerNode sender, MessengerNode receiver) {
        this.publisher = publisher;
        this.sender = sender;
        this.receiver = receiver;
    }

    public MessengerNode getPublisher() {
        return publisher;
    }

    public void setPublisher(MessengerNode publisher) {
        this.publisher = publisher;
    }

    public MessengerNode getSender() {
        return sender;
    }

    public void setSender(MessengerNode sender) {
        this.sender = sender;
    }

    public MessengerNode getReceiver() {
        return receiver;
    }

    public void setReceiver(MessengerNode receiver) {
        this.receiver = receiver;
    }

    @Override
    public String toString() {
        return "MessageTrace{" +
                "publisher=" + publisher +
                ", sender=" + sender +
                ", receiver=" + receiver +
                '}';
    }
}
