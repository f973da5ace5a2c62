package com.callevex.sc.rdc.messenger.message;

import com.callevex.sc.rdc.messenger.model.RPCMessageResponse;

/**
 * 消息处理接口
 */
public interface ICmdMessageHandler {
    /**
     * 消息接收
     */
    boolean onMessageReceived(CmdMessage message);

    /**
     * 消息发送完成
     */
    boolean onMessageSended(CmdMessage message);

    /**
     * RPC 模式调用
     */
    RPCMessageResponse onRPCMessage(CmdMessage message);

    /**
     * 重试次数达到上限，发送消息始终未能正常返回
     */
    void onMessageRetryFailed(CmdMessage message);


}
