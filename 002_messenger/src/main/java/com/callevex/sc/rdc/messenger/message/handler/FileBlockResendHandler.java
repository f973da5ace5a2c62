/*
 * Resends only the file blocks that the receiver reports as missing. The resend command carries a
 * control byte matrix and a group message ID, and the ID locates the stored original file message.
 * Its FileBody gives the local disk path and the target path. Each zero entry in the matrix marks
 * one block, which is read again from disk at its fixed offset and sent as a FILE_BLOCK message
 * under the same group ID.
 */
package com.callevex.sc.rdc.messenger.message.handler;

import cn.hutool.core.util.RandomUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.callevex.sc.rdc.messenger.Messenger;
import com.callevex.sc.rdc.messenger.helper.Cnst;
import com.callevex.sc.rdc.messenger.message.CmdMessage;
import com.callevex.sc.rdc.messenger.message.DefaultCMD;
import com.callevex.sc.rdc.messenger.message.body.FileBlockBody;
import com.callevex.sc.rdc.messenger.message.body.FileBody;
import com.callevex.sc.rdc.messenger.message.body.FileResendBody;
import com.callevex.sc.rdc.messenger.store.DBStoreServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 文件块重发指令处理器
 *
 */
public class FileBlockResendHandler extends AbstractMessageHandler {
    private static final Log log = LogFactory.get();

    /**
     * Returns false when the original message is not found or the file cannot be opened or read,
     * and true once each zero entry of the matrix has been sent.
     */
    @Override
    public boolean onMessageReceived(CmdMessage message) {
        log.debug("{}收到文件块重发指令!", message.getBaseInfo());
        // 查找文件指令消息
        FileResendBody resendbody= (FileResendBody) message.getBody();
        // The group message ID of a resend command is the ID of the original file message, so the
        // sender's stored copy supplies the path and the file identity for the rebuilt blocks.
        CmdMessage filemessage= DBStoreServer.INST.getSendMsg(message.getGroupMessageId());
        if(filemessage==null){
            log.error("{}没有找到原始消息ID,无法重发!",message.getBaseInfo());
            return false;
        }
        // 找到缺失的文件块,按照原先方式重新发送
        FileBody filebody= (FileBody) filemessage.getBody();
        File file=new File(filebody.getFileDiskPath());
        log.debug("{}根据矩阵信息重发文件块{}", message.getBaseInfo(),file.getAbsolutePath());
        try (RandomAccessFile raf = new RandomAccessFile(filebody.getFileDiskPath(), "r")) {
            int readLen = 0;
            byte[] bytes = new byte[Cnst.FILEQUEUE_BLOCKSIZE];
            // 找到矩阵中为 0 的块并且重发
            byte[] matrix=resendbody.getControlbyte();
            // Matrix index i is the block index, so block i starts at i times the block size. For
            // example, a matrix of {1, 0, 1, 0} resends blocks 1 and 3 from offsets 1×size and
            // 3×size, and every non-zero entry is skipped.
            for(int i=0;i<matrix.length;i++) {
                if(matrix[i]==0) {
                    long blockstart=(long) i*Cnst.FILEQUEUE_BLOCKSIZE;
                    raf.seek(blockstart);
                    // readLen is the number of bytes actually read, which is below the block size
                    // for the last block of the file, and it is stored as the block's limit.
                    readLen = raf.read(bytes);
                    // The block index equals the matrix position, so a resent block carries the
                    // same index and start that FileHeaderReadyHandler gave it in the first send.
                    long blockindex=i;
                // 创建消息对象
                CmdMessage fileblockmsg = new CmdMessage(message.buildBackMessageTrace(), RandomUtil.simpleUUID(), DefaultCMD.FILE_BLOCK.name(), false);
                fileblockmsg.setGroupMessageId(message.getGroupMessageId());
                // 创建消息Body
                FileBlockBody fileblockBody = new FileBlockBody();
                fileblockBody.setFileId(filebody.getFileId());
                fileblockBody.setFileTargetPath(filebody.getFileTargetPath());
                fileblockBody.setBlockindex(blockindex);
                fileblockBody.setStart(blockstart);
                fileblockBody.setLimit(readLen);
                fileblockBody.setFilelength(file.length());
                fileblockBody.setContent(bytes);
                // 设置消息body
                fileblockmsg.setBody(fileblockBody);
                // 发送消息
                Messenger.INST.sendMsg(fileblockmsg);
                }
            }
            log.debug("{}矩阵信息中缺失的文件块已经重发",message.getBaseInfo());
        } catch (FileNotFoundException e) {
            log.error(e,"{}文件块重发失败", message.getBaseInfo());
            return false;
        } catch (IOException e) {
            log.error(e,"{}文件块重发失败", message.getBaseInfo());
            return false;
        }
        return true;
    }

}
