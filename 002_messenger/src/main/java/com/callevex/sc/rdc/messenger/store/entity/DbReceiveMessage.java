/*
 * Pairs a received message with the status it has in the local store; FileReRequestTask reads
 * these pairs and uses the status to choose which kind of re-request to send.
 */
package com.callevex.sc.rdc.messenger.store.entity;

import com.callevex.sc.rdc.messenger.message.CmdMessage;
import com.callevex.sc.rdc.messenger.message.MsgStatus;

/**
 * 本地库中的接收消息
 */
public class DbReceiveMessage {

    private CmdMessage cmdMessage;

    private MsgStatus status;

    public DbReceiveMessage(CmdMessage cmdMessage, MsgStatus status) {
        this.cmdMessage = cmdMessage;
        this.status = status;
    }

    public CmdMessage getCmdMessage() {
        return cmdMessage;
    }

    public MsgStatus getStatus() {
        return status;
    }
}
