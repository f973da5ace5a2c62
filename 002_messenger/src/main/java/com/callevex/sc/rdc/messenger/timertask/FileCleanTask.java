/*
 * Deletes every file whose last-modified time is older than the configured save days. It walks the
 * receive tree and the send temp dir recursively and leaves the directories themselves in place.
 */
package com.callevex.sc.rdc.messenger.timertask;

import cn.hutool.core.io.FileUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.callevex.sc.rdc.messenger.Messenger;
import com.callevex.sc.rdc.messenger.helper.DirHelper;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * 删除接收目录(含存储目录和临时目录)与发送临时目录中超过文件最大保存天数的文件
 */
public class FileCleanTask implements Runnable {
    private static final Log log = LogFactory.get();

    @Override
    public void run() {
        try {
            // With 2 save days, before is now minus 172,800,000 ms, so a file last touched three
            // days ago falls below it.
            long before = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(Messenger.INST.getFileMaxSaveDays());
            for (String dir : new String[]{DirHelper.INST.getReceivePath(), DirHelper.INST.getSendTempPath()}) {
                for (File file : FileUtil.loopFiles(dir, f -> f.lastModified() < before)) {
                    log.debug("删除过期文件{}", file.getAbsolutePath());
                    FileUtil.del(file);
                }
            }
        } catch (Exception e) {
            // Catching here keeps the fixed-rate schedule alive, because a thrown exception would
            // stop all further runs.
            log.error(e, "过期文件清理出错");
        }
    }
}
