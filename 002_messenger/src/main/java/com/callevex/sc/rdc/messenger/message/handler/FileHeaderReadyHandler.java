/*
 * Splits a file into fixed-size blocks and sends each one once the receiver signals it is ready.
 * The ready message carries the original FileBody and, as its group ID, the original file
 * message's ID. That ID tags every FILE_BLOCK message and keys the stored send status. The status
 * is set to BLOCK_SUCCESS after the loop, or to BLOCK_ERROR when the file is missing or reading
 * fails.
 */
package com.callevex.sc.rdc.messenger.message.handler;

import cn.hutool.core.util.RandomUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.callevex.sc.rdc.messenger.Messenger;
import com.callevex.sc.rdc.messenger.helper.Cnst;
import com.callevex.sc.rdc.messenger.message.CmdMessage;
import com.callevex.sc.rdc.messenger.message.DefaultCMD;
import com.callevex.sc.rdc.messenger.message.MsgStatus;
import com.callevex.sc.rdc.messenger.message.body.FileBlockBody;
import com.callevex.sc.rdc.messenger.message.body.FileBody;
import com.callevex.sc.rdc.messenger.store.DBStoreServer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 接收端已经准备,开始发送文件
 *
 */
public class FileHeaderReadyHandler extends AbstractMessageHandler {
    private static final Log log = LogFactory.get();

    @Override
    public boolean onMessageReceived(CmdMessage message) {
        log.debug("{}收到文件接收端准备完成指令,准备分块发送文件.", message.getBaseInfo());
        // 分块发送
        FileBody filebody = (FileBody) message.getBody();
        // 找到文件,判断文件是否存在
        File file = new File(filebody.getFileDiskPath());
        // A missing file fails the send before any block goes out.
        if (!file.exists()) {
            log.error("{}文件不存在{},请检查!", message.getBaseInfo(), file.getAbsolutePath());
            DBStoreServer.INST.updateSendMsgStatus(message.getGroupMessageId(), MsgStatus.BLOCK_ERROR);
            return false;
        }
        // 拆块发送文件
        log.debug("{}对文件进行拆块发送{}!", message.getBaseInfo(), file.getAbsolutePath());
        RandomAccessFile raf = null;
        try {
            int readLen=0;
            long index=0;
            raf = new RandomAccessFile(file, "r");
            byte[] bytes = new byte[Cnst.FILEQUEUE_BLOCKSIZE];
            long start = 0;
            // The loop runs until read returns -1 at end of file, so an empty file sends no blocks
            // yet still ends with BLOCK_SUCCESS. For example, a file of two and a half blocks
            // yields three messages with indexes 0, 1 and 2, starts 0, size and 2×size, and a last
            // limit of half a block.
            while ((readLen = raf.read(bytes)) > 0) {
                // 创建消息对象
                CmdMessage fileblockmsg = new CmdMessage(message.buildBackMessageTrace(), RandomUtil.simpleUUID(), DefaultCMD.FILE_BLOCK.name(), false);
                fileblockmsg.setGroupMessageId(message.getGroupMessageId());
                // 创建消息Body
                FileBlockBody fileblockBody = new FileBlockBody();
                fileblockBody.setFileId(filebody.getFileId());
                fileblockBody.setFileTargetPath(filebody.getFileTargetPath());
                fileblockBody.setBlockindex(index);
                fileblockBody.setStart(start);
                fileblockBody.setLimit(readLen);
                fileblockBody.setFilelength(file.length());
                fileblockBody.setContent(bytes);
                // 设置消息body
                fileblockmsg.setBody(fileblockBody);
                // 发送消息
                Messenger.INST.sendMsg(fileblockmsg);
                // 移到下一块
                index++;
                // start stays a multiple of the block size, matching the offset
                // FileBlockResendHandler computes from a block index, so a resent block lines up
                // with its first send.
                start = start + Cnst.FILEQUEUE_BLOCKSIZE;
                raf.seek(start);
            }
            log.debug("{}文件拆块发送完毕!", message.getBaseInfo());
        } catch (Exception e) {
            log.error(e,"{}文件拆块发送失败!", message.getBaseInfo());
            DBStoreServer.INST.updateSendMsgStatus(message.getGroupMessageId(), MsgStatus.BLOCK_ERROR);
            return false;
        } finally {
            // The file is closed in finally on both the success and the error path; a close error
            // is only logged and does not change the result.
            try {
                if (raf != null) {
                    raf.close();
                }
            } catch (IOException e) {
                log.error(e,"RandomAccessFile关闭出错!");
            }
        }
        DBStoreServer.INST.updateSendMsgStatus(message.getGroupMessageId(), MsgStatus.BLOCK_SUCCESS);
        return true;
    }

}
