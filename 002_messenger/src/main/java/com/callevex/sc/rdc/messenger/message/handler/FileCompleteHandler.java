/*
 * Finishes a file transfer on the sending side when the receiver reports completion. The stored
 * original send message is found by group ID, given the completion message's body, and saved
 * again. The handler registered for the original command then gets onMessageSended, and its
 * boolean decides whether the stored status becomes SUCCESS or SENDED_HANDLER_ERROR.
 */
package com.callevex.sc.rdc.messenger.message.handler;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.callevex.sc.rdc.messenger.Messenger;
import com.callevex.sc.rdc.messenger.message.CmdMessage;
import com.callevex.sc.rdc.messenger.message.ICmdMessageHandler;
import com.callevex.sc.rdc.messenger.message.MsgStatus;
import com.callevex.sc.rdc.messenger.store.DBStoreServer;

/**
 * 文件发送完成处理器
 *
 */
public class FileCompleteHandler extends AbstractMessageHandler {
    private static final Log log = LogFactory.get();

    @Override
    public boolean onMessageReceived(CmdMessage message) {
        log.debug("{}收到文件发送完成指令!", message.getBaseInfo());
        // 获取文件消息,返回给文件发送消息的处理器
        CmdMessage filemessage=DBStoreServer.INST.getSendMsg(message.getGroupMessageId());
        if(filemessage==null){
            log.error("{}没有找到原始消息ID,无法重发!",message.getBaseInfo());
            return false;
        }
        // 挂接Body对象
        filemessage.setBody(message.getBody());
        DBStoreServer.INST.saveSendMsg(filemessage);
        // 调用文件发送完毕
        ICmdMessageHandler handler= Messenger.INST.getMessageHandler(filemessage.getCommand());
        // 根据处理结果更新状态
        if(handler!=null){
            boolean result=handler.onMessageSended(filemessage);
            log.debug("{}文件发送完成处理类{}.onMessageSended返回结果{}", message.getBaseInfo(), handler.getClass().getSimpleName(), result);
            if(result){
                log.debug("{}更新状态{}", filemessage.getBaseInfo(), MsgStatus.SUCCESS.name());
                DBStoreServer.INST.updateSendMsgStatus(filemessage,MsgStatus.SUCCESS);
                return true;
            }else{
                log.debug("{}更新状态{}", filemessage.getBaseInfo(), MsgStatus.SENDED_HANDLER_ERROR.name());
                DBStoreServer.INST.updateSendMsgStatus(filemessage,MsgStatus.SENDED_HANDLER_ERROR);
                return false;
            }
        }else{
            // When no handler is registered for the command, the transfer still counts as
            // successful and returns true.
            DBStoreServer.INST.updateSendMsgStatus(filemessage,MsgStatus.SUCCESS);
            log.warn("{}没有找到文件接收完成处理类,更新状态{}",message.getBaseInfo(), MsgStatus.SUCCESS.name());
            return true;
        }
    }

}
