/*
 * Handles the notice that a message still failed after retries. The incoming body is the original
 * sent message, and its command selects the handler that is told through onMessageRetryFailed.
 */
package com.callevex.sc.rdc.messenger.message.handler;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.callevex.sc.rdc.messenger.Messenger;
import com.callevex.sc.rdc.messenger.message.CmdMessage;
import com.callevex.sc.rdc.messenger.message.ICmdMessageHandler;

/**
 * 消息经过重试之后仍然没有成功,则调用规则设置的ICmdMessageHandler处理类的onMessageRetryFailed
 *
 */
public class FileFailedHandler extends AbstractMessageHandler {
    private static final Log log = LogFactory.get();
    @Override
    public boolean onMessageReceived(CmdMessage message) {
        log.debug("{}收到消息经重试后失败的消息,调用发送方的onMessageRetryFailed方法!",message.getBaseInfo());
        // 返回的消息Body就是一份发送消息
        CmdMessage basemessage= (CmdMessage) message.getBody();
        // 调用发送方处理类的消息经重试后仍然没有成功的处理
        ICmdMessageHandler handler= Messenger.INST.getMessageHandler(basemessage.getCommand());
        if(handler!=null){
            log.error("{}交由{}.onMessageRetryFailed处理", basemessage.getBaseInfo(),handler.getClass().getSimpleName());
            // The handler receives the wrapping notice rather than the unwrapped original, which
            // stays reachable as the notice's body.
            handler.onMessageRetryFailed(message);
        }else{
            log.error("{}未找到失败处理类", basemessage.getBaseInfo());
        }
        // Returns true whether or not a handler was found.
        return true;
    }

}
