/*
 * Handles a log file sent to a peer as a zip archive. On the receiving side, onMessageReceived
 * unpacks the archive into its own directory and deletes it. On the sending side, onMessageSended
 * deletes the local copy once the send is confirmed. A retry failure is logged and then passed to
 * the base class.
 */
package com.callevex.sc.rdc.messenger.message.handler;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ZipUtil;

import com.callevex.sc.rdc.messenger.message.CmdMessage;
import com.callevex.sc.rdc.messenger.message.body.FileBody;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PeerLogFileSendHandler extends AbstractMessageHandler {

    private static final Logger LOG = LoggerFactory.getLogger(PeerLogFileSendHandler.class);

    /**
     * 文件发送完成回调,在发送端调用,删除已发送的日志文件
     *
     * @param message 文件消息对象
     * @return 始终为 true
     */
    @Override
    public boolean onMessageSended(CmdMessage message) {
        LOG.info(message.toString());
        FileBody fb = (FileBody) message.getBody();
        LOG.info("日志文件【" + fb.getFileDiskPath() + "】发送成功，存入目标地址为【" + fb.getReceivedStorePath() + "】");

        // 清理
        File file = new File(fb.getFileDiskPath());
        file.delete();
        LOG.info("删除日志文件【" + fb.getFileDiskPath() + "】");

        return true;
    }

    @Override
    public boolean onMessageReceived(CmdMessage message) {
        LOG.info("SEND PEER LOG MESSAGE RECEIVED");
        LOG.info(message.toString());
        FileBody fb = (FileBody) message.getBody();
        LOG.info("日志文件【" + fb.getFileTargetPath() + "】获取成功");

        try {
            LOG.info("日志文件【" + fb.getFileTargetPath() + "】获取成功");
            // 解压缩
            File zipFile = new File(fb.getReceivedStorePath());
            ZipUtil.unzip(zipFile, zipFile.getParentFile());
            FileUtil.del(zipFile);
        } catch (Exception e) {
            LOG.error("压缩包[{}]解压失败", fb.getFileTargetPath());
            LOG.error(e.getMessage(), e);
        }
        return true;
    }

    @Override
    public void onMessageRetryFailed(CmdMessage message) {
        LOG.info("PeerLogFileSendHandler messageRetryFailed!");
        LOG.info(message.toString());
        // After logging, the base class's retry failure handling runs.
        super.onMessageRetryFailed(message);
    }

}
