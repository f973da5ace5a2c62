/*
 * Resends a whole file transfer. The stored original file message is looked up by the command's
 * group message ID and passed to the messenger again as it was saved.
 */
package com.callevex.sc.rdc.messenger.message.handler;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.callevex.sc.rdc.messenger.Messenger;
import com.callevex.sc.rdc.messenger.message.CmdMessage;
import com.callevex.sc.rdc.messenger.store.DBStoreServer;

/**
 * 文件重发指令处理器
 *
 */
public class FileResendHandler extends AbstractMessageHandler {
    private static final Log log = LogFactory.get();

    @Override
    public boolean onMessageReceived(CmdMessage message) {
        log.debug("{}收到文件重发指令消息!", message.getBaseInfo());
        // Any failure while looking the message up or sending it is logged and reported as false
        // rather than thrown.
        try {
            // 查找数据库获得文件指令消息原文
            CmdMessage filemessage = DBStoreServer.INST.getSendMsg(message.getGroupMessageId());
            if (filemessage == null) {
                log.error("{}没有找到原始消息ID,无法重发!", message.getBaseInfo());
                return false;
            }
            Messenger.INST.sendMsg(filemessage);
        } catch (Exception e) {
            log.error(e, "{}文件重发失败", message.getBaseInfo());
            return false;
        }
        return true;
    }

}
