/*
 * No-op base for ICmdMessageHandler: receive and send report success, RPC answers null and a retry
 * failure is ignored. A subclass overrides only the callbacks it needs.
 */
package com.callevex.sc.rdc.messenger.message.handler;

import com.callevex.sc.rdc.messenger.message.CmdMessage;
import com.callevex.sc.rdc.messenger.message.ICmdMessageHandler;
import com.callevex.sc.rdc.messenger.model.RPCMessageResponse;

/**
 * 消息处理器抽象类
 */
public abstract class AbstractMessageHandler implements ICmdMessageHandler{

    @Override
    public boolean onMessageReceived(CmdMessage message){return true;}
    @Override
    public boolean onMessageSended(CmdMessage message){return true;}

    @Override
    public RPCMessageResponse onRPCMessage(CmdMessage message){return null;}

    @Override
    public void onMessageRetryFailed(CmdMessage message){}

}
