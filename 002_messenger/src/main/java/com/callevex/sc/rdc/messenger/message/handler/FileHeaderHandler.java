/*
 * Prepares the receiving side for an incoming file. The header body wraps the file message itself,
 * which is stored as a received message and gets a file writer. The header message is then marked
 * HEAD_SUCCESS, and only after that is FILE_HEADER_READY sent back so the sender starts sending
 * blocks. If any step throws, the header is marked HEAD_ERROR and no ready message goes out.
 */
package com.callevex.sc.rdc.messenger.message.handler;

import cn.hutool.core.util.RandomUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.callevex.sc.rdc.messenger.Messenger;
import com.callevex.sc.rdc.messenger.helper.FileWriterHelper;
import com.callevex.sc.rdc.messenger.message.CmdMessage;
import com.callevex.sc.rdc.messenger.message.DefaultCMD;
import com.callevex.sc.rdc.messenger.message.MsgStatus;
import com.callevex.sc.rdc.messenger.message.body.FileBody;
import com.callevex.sc.rdc.messenger.message.body.FileHeaderBody;
import com.callevex.sc.rdc.messenger.store.DBStoreServer;

/**
 * 文件头消息处理器
 *
 */
public class FileHeaderHandler extends AbstractMessageHandler {
    private static final Log log = LogFactory.get();

    @Override
    public boolean onMessageReceived(CmdMessage message) {
        FileHeaderBody body= (FileHeaderBody) message.getBody();
        CmdMessage filemessage=body.getFileMessage();
        try {
            log.debug("{}收到文件头", message.getBaseInfo());
            // 保存文件头到数据库,标识为接收到文件头的
            DBStoreServer.INST.saveReceiveMsg(filemessage);
            // 创建 FileWriter 对象
            FileWriterHelper.INST.addFileWriter(filemessage);
            // 更新文件头消息状态为本地准备完成
            DBStoreServer.INST.updateReceiveMsgStatus(message,MsgStatus.HEAD_SUCCESS);
            log.debug("{}文件头指令本地准备完成,更新状态{}!", message.getBaseInfo(),MsgStatus.HEAD_SUCCESS.toString());
            // 发往发送端本地已经准备完毕的指令
            fileReady(filemessage);
            return true;
        }catch(Exception e){
            // 更新文件头消息状态为失败
            DBStoreServer.INST.updateReceiveMsgStatus(message,MsgStatus.HEAD_ERROR);
            log.error(e,"{}文件头接收失败,更新状态{}", message.getBaseInfo(),MsgStatus.HEAD_ERROR.toString());
            return false;
        }
    }

    /**
     * 接收端本地已经完成消息接收准备
     *
     * @param message 文件消息
     */
    private synchronized void fileReady(CmdMessage message) {
        // 创建消息对象,组ID为文件消息的消息ID
        CmdMessage readymsg = new CmdMessage(message.buildBackMessageTrace(), RandomUtil.simpleUUID(), DefaultCMD.FILE_HEADER_READY.name(), false);
        readymsg.setGroupMessageId(message.getMessageId());
        // 设置消息Body
        FileBody body = (FileBody) message.getBody();
        readymsg.setBody(body);
        // 发送消息
        Messenger.INST.sendMsg(readymsg);
        log.debug("{}发送文件头接收完成指令!",message.getBaseInfo());
    }
}
