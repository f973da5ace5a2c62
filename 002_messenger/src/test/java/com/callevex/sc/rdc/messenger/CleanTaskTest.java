/*
 * Checks both clean tasks against a node whose save period is two days: records and files
 * backdated three days must go, and fresh ones must stay.
 */
package com.callevex.sc.rdc.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import cn.hutool.core.io.FileUtil;

import com.callevex.sc.rdc.messenger.message.CmdMessage;
import com.callevex.sc.rdc.messenger.store.DBStoreServer;
import com.callevex.sc.rdc.messenger.timertask.FileCleanTask;
import com.callevex.sc.rdc.messenger.timertask.MsgCleanTask;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CleanTaskTest {

    private static String baseDir;

    @BeforeClass
    public static void start() throws Exception {
        baseDir = TestNodes.baseDir();
        MessengerSetting setting = new MessengerSetting(TestNodes.node("TEST_CLEAN"));
        setting.setBaseDir(baseDir);
        // Two days sits between the fresh items, dated now, and the backdated ones, three days
        // old, so each item falls clearly on one side of the cutoff.
        setting.setFileMaxSaveDays(2);
        Messenger.INST.init(setting).start();
    }

    @AfterClass
    public static void stop() {
        Messenger.INST.shutdown();
    }

    @Test
    public void msgCleanTaskRemovesOnlyWhatIsOlderThanTheSaveDays() throws Exception {
        CmdMessage old = TestNodes.fileMessage("ANY", new File("old"));
        CmdMessage fresh = TestNodes.fileMessage("ANY", new File("fresh"));
        // Each message goes into all three tables, so a single task run can be checked against
        // each table.
        for (CmdMessage msg : new CmdMessage[]{old, fresh}) {
            DBStoreServer.INST.saveSendMsg(msg);
            DBStoreServer.INST.saveReceiveMsg(msg);
            DBStoreServer.INST.saveConsumedMessage(msg.getMessageId());
        }
        try (Connection conn = TestNodes.store(); Statement stm = conn.createStatement()) {
            // Sets the time columns of only the old message's rows to three days back, past the
            // two-day limit.
            String threeDaysAgo = " = DATEADD(DAY, -3, CURRENT_TIMESTAMP) WHERE MESSAGE_ID = '" + old.getMessageId() + "'";
            stm.execute("UPDATE SEND_MESSAGE SET UPDATE_TIME" + threeDaysAgo);
            stm.execute("UPDATE RECEIVE_MESSAGE SET UPDATE_TIME" + threeDaysAgo);
            stm.execute("UPDATE CONSUMED_MESSAGE SET CREATE_TIME" + threeDaysAgo);
        }

        new MsgCleanTask().run();
        assertNull(DBStoreServer.INST.getSendMsg(old.getMessageId()));
        // A null status means the old receive row is gone.
        assertNull(TestNodes.status("RECEIVE_MESSAGE", old.getMessageId()));
        assertNull(DBStoreServer.INST.findConsumedMessage(old.getMessageId()));
        assertNotNull(DBStoreServer.INST.getSendMsg(fresh.getMessageId()));
        assertNotNull(DBStoreServer.INST.findConsumedMessage(fresh.getMessageId()));
    }

    @Test
    public void fileCleanTaskRemovesOnlyWhatIsOlderThanTheSaveDays() {
        long threeDaysAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3);
        // The three old files cover the receive store, receive temp and send temp dirs, and
        // new.bin in the store dir must survive. Each file's content is its own path.
        for (String path : new String[]{"receive/store/old.bin", "receive/tmp/old.buffer", "send/tmp/old.tmp", "receive/store/new.bin"}) {
            File file = FileUtil.writeUtf8String(path, new File(baseDir, path));
            if (path.contains("old")) {
                file.setLastModified(threeDaysAgo);
            }
        }

        new FileCleanTask().run();
        // Only the test's own file names count, so other files under the base dir, such as the
        // local store, do not affect the result.
        List<String> left = FileUtil.loopFiles(new File(baseDir)).stream().filter(f -> f.getName().matches("(old|new)\\..*"))
                .map(File::getName).collect(Collectors.toList());
        assertEquals(Arrays.asList("new.bin"), left);
    }
}
