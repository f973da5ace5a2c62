/*
 * Handles replies confirming that a sent message was consumed. Only replies whose command maps to
 * MessageType.FILE and whose store flag is set do any work. For those, the stored original is
 * found by group ID and passed to its command handler's onMessageSended, and the result sets the
 * status to SUCCESS or SENDED_HANDLER_ERROR. Every other reply returns true with no change.
 */
package com.callevex.sc.rdc.messenger.message.handler;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.callevex.sc.rdc.messenger.Messenger;
import com.callevex.sc.rdc.messenger.message.CmdMessage;
import com.callevex.sc.rdc.messenger.message.ICmdMessageHandler;
import com.callevex.sc.rdc.messenger.message.MessageType;
import com.callevex.sc.rdc.messenger.message.MsgStatus;
import com.callevex.sc.rdc.messenger.store.DBStoreServer;

/**
 * 消息回复处理器
 *
 */
public class MsgReplyHandler extends AbstractMessageHandler {
    private static final Log log = LogFactory.get();

    @Override
    public boolean onMessageReceived(CmdMessage message) {
        MessageType messageType= Messenger.INST.getMessageType(message.getCommand());
        if(MessageType.FILE==messageType && message.isStore()){
            // 查找数据库获得文件指令消息原文
            CmdMessage basemessage= DBStoreServer.INST.getSendMsg(message.getGroupMessageId());
            // A missing original counts as consumed and returns true, whereas FileCompleteHandler
            // returns false in the same case.
            if(basemessage==null){
                log.warn("{}没有找到原始消息ID!默认消息消费成功,", message.getBaseInfo());
                return true;
            }
            // 调用文件发送完毕,更新文件发送的最终状态
            ICmdMessageHandler handler= Messenger.INST.getMessageHandler(basemessage.getCommand());
            if(handler!=null){
                boolean result=handler.onMessageSended(basemessage);
                log.debug("{}收到消息消费成功指令{}.onMessageSended 返回结果{}", message.getBaseInfo(), handler.getClass().getSimpleName(), result);
                if(result) {
                    // 更新状态为成功
                    DBStoreServer.INST.updateSendMsgStatus(basemessage, MsgStatus.SUCCESS);
                }else{
                    // 更新状态为处理类出错
                    DBStoreServer.INST.updateSendMsgStatus(basemessage, MsgStatus.SENDED_HANDLER_ERROR);
                }
                // The command handler's result becomes this handler's result.
                return result;
            }else{
                // 更新状态为成功
                log.warn("{}没有找到消息完成处理类,默认处理结果为MsgStatus.SUCCESS",message.getBaseInfo());
                DBStoreServer.INST.updateSendMsgStatus(basemessage, MsgStatus.SUCCESS);
                return true;
            }
        }
        return true;
    }

}
