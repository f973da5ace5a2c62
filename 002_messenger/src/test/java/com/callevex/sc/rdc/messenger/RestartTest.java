/*
 * Checks that start, called again after shutdown without a new init, reopens unfinished file
 * receptions from the store. Also checks that a start which fails midway stops the consumers it
 * had already started, so that a later start can succeed.
 */
package com.callevex.sc.rdc.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.RandomUtil;

import com.callevex.sc.rdc.messenger.exception.MessengerException;
import com.callevex.sc.rdc.messenger.helper.Cnst;
import com.callevex.sc.rdc.messenger.helper.FileWriterHelper;
import com.callevex.sc.rdc.messenger.message.CmdMessage;
import com.callevex.sc.rdc.messenger.message.MessageType;
import com.callevex.sc.rdc.messenger.message.body.FileBody;
import com.callevex.sc.rdc.messenger.model.MessengerNode;
import com.callevex.sc.rdc.messenger.store.DBStoreServer;
import com.callevex.sc.rdc.messenger.timertask.FileReRequestTask;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;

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
        // Fakes a reception of 2 × 65536 + 500 bytes that holds blocks 0 and 2 of three, so block
        // 1, bytes 65536 to 131071, is missing.
        TestNodes.stalledReception(msg, content, 0, 2);
        // Dropping the writer and shutting down leaves only the stored record, as after a process
        // exit.
        FileWriterHelper.INST.removeFileWriter(msg.getMessageId());
        assertTrue(Messenger.INST.shutdown());

        // Restarts with the setting from the earlier init.
        Messenger.INST.start();
        // start has created a writer for the unfinished reception from its stored record.
        assertNotNull(FileWriterHelper.INST.getFileWriter(msg.getMessageId()));
        // The task asks for the missing block, and the completed file then matches the source.
        new FileReRequestTask().run();
        CmdMessage done = TestNodes.poll(handler.received, msg.getMessageId());
        assertArrayEquals(content, FileUtil.readBytes(((FileBody) done.getBody()).getReceivedStorePath()));
        // The writer is released after the handler has been called.
        for (int i = 0; i < 100 && FileWriterHelper.INST.getFileWriter(msg.getMessageId()) != null; i++) {
            // Waits 100 ms per round for at most 100 rounds, about 10 s in all.
            Thread.sleep(100);
        }
        assertNull(FileWriterHelper.INST.getFileWriter(msg.getMessageId()));
        Messenger.INST.shutdown();
    }

    @Test
    public void failedStartStopsWhatItStartedAndCanBeRetried() throws Exception {
        MessengerNode node = TestNodes.node("TEST_FAILED_START");
        MessengerSetting setting = new MessengerSetting(node);
        setting.setBaseDir(TestNodes.baseDir());
        Messenger.INST.init(setting).start();
        assertTrue(Messenger.INST.shutdown());
        CachingConnectionFactory connection = TestNodes.connection(node);
        RabbitAdmin admin = new RabbitAdmin(connection);
        // The node's queues are declared once, when its connection factory is built: the RPC
        // container of the next start finds no queue.
        admin.deleteQueue("queue.TEST_FAILED_START.RPC");
        try {
            // The RPC container fails on the missing queue, so start throws MessengerException.
            Messenger.INST.start();
            fail();
        } catch (MessengerException expected) {
            // Any consumers the failed start had put on the FILE queue were stopped again, so none
            // remain.
            assertEquals(0, admin.getQueueProperties("queue.TEST_FAILED_START.FILE").get(RabbitAdmin.QUEUE_CONSUMER_COUNT));
        }

        // Recreates the RPC queue as durable, non-exclusive and not auto-deleted, with messages
        // expiring after the default RPC timeout.
        admin.declareQueue(new Queue("queue.TEST_FAILED_START.RPC", true, false, false,
                Collections.singletonMap("x-message-ttl", Cnst.DEFAULT_RPC_QUEUE_TIMEOUT)));
        Messenger.INST.start();
        // The retried start brings the FILE queue to 10 consumers, so the failed attempt left
        // nothing half-running that blocks it.
        assertEquals(10, admin.getQueueProperties("queue.TEST_FAILED_START.FILE").get(RabbitAdmin.QUEUE_CONSUMER_COUNT));
        assertTrue(Messenger.INST.shutdown());
        connection.destroy();
    }
}
