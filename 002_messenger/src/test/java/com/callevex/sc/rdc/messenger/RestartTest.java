package com.callevex.sc.rdc.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.RandomUtil;

import com.callevex.sc.rdc.messenger.helper.FileWriterHelper;
import com.callevex.sc.rdc.messenger.message.CmdMessage;
import com.callevex.sc.rdc.messenger.message.MessageType;
import com.callevex.sc.rdc.messenger.message.body.FileBody;
import com.callevex.sc.rdc.messenger.store.DBStoreServer;
import com.callevex.sc.rdc.messenger.timertask.FileReRequestTask;

import java.io.File;

import org.junit.Test;

public class RestartTest {

    @Test
    public void unfinishedReceptionIsReopenedByStartAndCompletes() throws Exception {
        TestNodes.RecordingHandler handler = new TestNodes.RecordingHandler();
        String baseDir = TestNodes.baseDir();
        MessengerSetting setting = new MessengerSetting(TestNodes.node("TEST_RESTART"));
        setting.setBaseDir(baseDir);
        setting.addMessageHandler("SEND_FILE", MessageType.FILE, handler);
        Messenger.INST.init(setting).start();

        byte[] content = RandomUtil.randomBytes(2 * 65536 + 500);
        CmdMessage msg = TestNodes.fileMessage("SEND_FILE", FileUtil.writeBytes(content, new File(baseDir, "source.bin")));
        DBStoreServer.INST.saveSendMsg(msg);
        TestNodes.stalledReception(msg, content, 0, 2);
        FileWriterHelper.INST.removeFileWriter(msg.getMessageId());
        assertTrue(Messenger.INST.shutdown());

        Messenger.INST.start();
        assertNotNull(FileWriterHelper.INST.getFileWriter(msg.getMessageId()));
        new FileReRequestTask().run();
        CmdMessage done = TestNodes.poll(handler.received, msg.getMessageId());
        assertArrayEquals(content, FileUtil.readBytes(((FileBody) done.getBody()).getReceivedStorePath()));
        assertNull(FileWriterHelper.INST.getFileWriter(msg.getMessageId()));
        Messenger.INST.shutdown();
    }
}
