/*
 * Overrides every callback with the same behaviour as its base. It accepts received and sent
 * messages, answers RPC with null and ignores retry failures. Nothing is logged.
 */
package com.callevex.sc.rdc.messenger.message.handler;

import com.callevex.sc.rdc.messenger.message.CmdMessage;
import com.callevex.sc.rdc.messenger.model.RPCMessageResponse;

public class DefaultLogMessageHandler extends AbstractMessageHandler{

    @Override
    public boolean onMessageReceived(CmdMessage message){
        return true;
    }

    @Override
    public boolean onMessageSended(CmdMessage message){
        return true;
    }

    @Override
    public RPCMessageResponse onRPCMessage(CmdMessage message){
        return null;
    }
    @Override
    public void onMessageRetryFailed(CmdMessage message){
    }

}
