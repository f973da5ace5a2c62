/*
 * Removes local message records older than the file save days. With 2 days, records dated before
 * now minus two days are deleted, and CleanTaskTest shows this covers the send, receive and
 * consumed tables.
 */
package com.callevex.sc.rdc.messenger.timertask;

import cn.hutool.core.date.DateUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.callevex.sc.rdc.messenger.Messenger;
import com.callevex.sc.rdc.messenger.store.DBStoreServer;

/**
 * 删除超过文件最大保存天数的本地消息记录
 */
public class MsgCleanTask implements Runnable {
    private static final Log log = LogFactory.get();

    @Override
    public void run() {
        try {
            int days = Messenger.INST.getFileMaxSaveDays();
            log.debug("清理{}天前的消息记录", days);
            DBStoreServer.INST.deleteBefore(DateUtil.offsetDay(DateUtil.date(), -days));
        } catch (Exception e) {
            log.error(e, "消息记录清理出错");
        }
    }
}
