/*
 * Each run reads the receive records stuck in block interrupt, block error or header error, and
 * sends the sender one request per record. The retry counter is kept on the file message, so
 * header and block failures of the same file share it. Once the counter passes the configured
 * retry count, the sender gets FILE_FAILED and the record turns ERROR. A header request moves the
 * header record to SEND_OUT, while block records keep their status and are asked for again on the
 * next run.
 */
package com.callevex.sc.rdc.messenger.timertask;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.callevex.sc.rdc.messenger.Messenger;
import com.callevex.sc.rdc.messenger.helper.DirHelper;
import com.callevex.sc.rdc.messenger.helper.FileWriterHelper;
import com.callevex.sc.rdc.messenger.message.CmdMessage;
import com.callevex.sc.rdc.messenger.message.DefaultCMD;
import com.callevex.sc.rdc.messenger.message.MsgStatus;
import com.callevex.sc.rdc.messenger.message.body.FileBody;
import com.callevex.sc.rdc.messenger.message.body.FileHeaderBody;
import com.callevex.sc.rdc.messenger.message.body.FileResendBody;
import com.callevex.sc.rdc.messenger.store.DBStoreServer;
import com.callevex.sc.rdc.messenger.store.entity.DbReceiveMessage;

/**
 * 文件接收中断、出错或文件头出错时, 向发送方重新请求; 重新请求次数超过重试次数后通知发送方文件失败
 */
public class FileReRequestTask implements Runnable {
    private static final Log log = LogFactory.get();

    @Override
    public void run() {
        try {
            for (DbReceiveMessage rmsg : DBStoreServer.INST.getReceiveMsgByStatus(MsgStatus.BLOCK_INTERRUPT,
                    MsgStatus.BLOCK_ERROR, MsgStatus.HEAD_ERROR)) {
                reRequest(rmsg.getCmdMessage(), rmsg.getStatus() == MsgStatus.HEAD_ERROR);
            }
        } catch (Exception e) {
            // Catching keeps the periodic schedule running; an escaping exception would suppress
            // every later run of a fixed-rate task.
            log.error(e, "文件重新请求任务出错");
        }
    }

    private void reRequest(CmdMessage message, boolean headError) {
        // 文件头出错时记录的是文件头消息, 其组ID为文件消息ID; 重新请求次数记在文件消息上
        CmdMessage filemessage = headError ? ((FileHeaderBody) message.getBody()).getFileMessage() : message;
        int count = DBStoreServer.INST.increaseReceiveMsgRetryCount(filemessage.getMessageId());
        CmdMessage request;
        // With retry count 1, the first run gets count 1 and asks for a resend. The second run
        // gets count 2, which is above 1, so the file fails, and the log shows 1, the number of
        // requests actually made.
        if (count > Messenger.INST.getRetryCount()) {
            log.error("{}重新请求{}次后仍未完成,通知发送方文件失败", filemessage.getBaseInfo(), count - 1);
            request = new CmdMessage(message.buildBackMessageTrace(), RandomUtil.simpleUUID(), DefaultCMD.FILE_FAILED.name(), false);
            request.setBody(filemessage);
            FileWriterHelper.INST.removeFileWriter(filemessage.getMessageId());
            DBStoreServer.INST.updateReceiveMsgStatus(message.getMessageId(), MsgStatus.ERROR);
        } else if (headError) {
            log.info("{}文件头出错,第{}次请求重发文件", filemessage.getBaseInfo(), count);
            request = new CmdMessage(message.buildBackMessageTrace(), RandomUtil.simpleUUID(), DefaultCMD.FILE_RESEND.name(), false);
            // 已请求重发的文件头不再重复请求, 重发的文件头出错时另有记录
            DBStoreServer.INST.updateReceiveMsgStatus(message.getMessageId(), MsgStatus.SEND_OUT);
        } else {
            log.info("{}文件接收未完成,第{}次请求重发缺失的文件块", filemessage.getBaseInfo(), count);
            request = new CmdMessage(message.buildBackMessageTrace(), RandomUtil.simpleUUID(), DefaultCMD.FILE_BLOCK_RESEND.name(), false);
            FileResendBody body = new FileResendBody();
            body.setFileId(((FileBody) filemessage.getBody()).getFileId());
            // The receiver's block matrix file is sent as read from disk; the sender decides from
            // it which blocks to resend.
            body.setControlbyte(FileUtil.readBytes(DirHelper.INST.getReceiveMatrixPath(filemessage.getMessageId())));
            body.setOriginalMsgId(filemessage.getMessageId());
            request.setBody(body);
        }
        // Grouping by the file message ID ties each request to the file it concerns, whichever
        // branch built it.
        request.setGroupMessageId(filemessage.getMessageId());
        Messenger.INST.sendMsg(request);
    }
}
