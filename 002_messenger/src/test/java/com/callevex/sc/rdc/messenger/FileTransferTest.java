/*
 * Sends files through a started node to itself and checks the stored result and the target path
 * rule. It also checks re-requests of missing blocks and headers, failure after retries, refusal
 * to resend from a removed source, and unzipping of peer logs. Several tests fake a half-finished
 * reception and then run FileReRequestTask by hand instead of waiting for the timer.
 */
package com.callevex.sc.rdc.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.ZipUtil;

import com.callevex.sc.rdc.messenger.message.CmdMessage;
import com.callevex.sc.rdc.messenger.message.DefaultCMD;
import com.callevex.sc.rdc.messenger.message.MessageType;
import com.callevex.sc.rdc.messenger.message.MsgStatus;
import com.callevex.sc.rdc.messenger.message.body.FileBody;
import com.callevex.sc.rdc.messenger.message.body.FileHeaderBody;
import com.callevex.sc.rdc.messenger.message.body.FileResendBody;
import com.callevex.sc.rdc.messenger.message.handler.FileBlockResendHandler;
import com.callevex.sc.rdc.messenger.message.handler.PeerLogFileSendHandler;
import com.callevex.sc.rdc.messenger.store.DBStoreServer;
import com.callevex.sc.rdc.messenger.timertask.FileReRequestTask;

import java.io.File;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class FileTransferTest {

    /**
     * Records received, sent and failed file messages in queues that the tests poll by message ID.
     */
    private static final TestNodes.RecordingHandler HANDLER = new TestNodes.RecordingHandler();
    private static String baseDir;

    @BeforeClass
    public static void start() throws Exception {
        baseDir = TestNodes.baseDir();
        MessengerSetting setting = new MessengerSetting(TestNodes.node("TEST_FILE"));
        setting.setBaseDir(baseDir);
        // One retry: the second re-request of the same file passes the limit, which
        // receptionFailsPastTheRetryCount relies on.
        setting.setRetryCount(1);
        setting.addMessageHandler("SEND_FILE", MessageType.FILE, HANDLER);
        setting.addMessageHandler("PEER_LOG", MessageType.FILE, new PeerLogFileSendHandler());
        Messenger.INST.init(setting).start();
    }

    @AfterClass
    public static void stop() {
        Messenger.INST.shutdown();
    }

    private static File file(String name, byte[] content) {
        return FileUtil.writeBytes(content, new File(baseDir, "source/" + name));
    }

    @Test
    public void fileOfSeveralBlocksArrivesIntact() throws Exception {
        // 3 × 65536 + 1000 = 197,608 bytes, so the content spans three full 65536-byte units plus
        // a 1000-byte rest.
        byte[] content = RandomUtil.randomBytes(3 * 65536 + 1000);
        CmdMessage msg = TestNodes.fileMessage("SEND_FILE", file("data.bin", content));
        Messenger.INST.sendMsg(msg);

        CmdMessage received = TestNodes.poll(HANDLER.received, msg.getMessageId());
        String storePath = ((FileBody) received.getBody()).getReceivedStorePath();
        // A file sent without a target path is stored as receive/store/<message ID>.bin.
        assertEquals(new File(baseDir, "receive/store/" + msg.getMessageId() + ".bin").getAbsolutePath(), storePath);
        assertArrayEquals(content, FileUtil.readBytes(storePath));
        // The sending side's handler sees the same store path as the receiving side.
        assertEquals(storePath, ((FileBody) TestNodes.poll(HANDLER.sended, msg.getMessageId()).getBody()).getReceivedStorePath());
        assertEquals("SUCCESS", TestNodes.awaitStatus("SEND_MESSAGE", msg.getMessageId(), "SUCCESS"));
        assertEquals("SUCCESS", TestNodes.status("RECEIVE_MESSAGE", msg.getMessageId()));
    }

    @Test
    public void targetPathStaysInsideTheReceiveFolder() throws Exception {
        byte[] content = RandomUtil.randomBytes(1000);
        File outside = new File(baseDir, "outside.bin");
        CmdMessage msg = TestNodes.fileMessage("SEND_FILE", file("target.bin", content));
        ((FileBody) msg.getBody()).setFileTargetPath(outside.getAbsolutePath());
        Messenger.INST.sendMsg(msg);

        CmdMessage received = TestNodes.poll(HANDLER.received, msg.getMessageId());
        String storePath = ((FileBody) received.getBody()).getReceivedStorePath();
        // An absolute target is placed under receive/ as a relative path. For /x/outside.bin the
        // file lands at <base>/receive/x/outside.bin, and nothing is written at /x/outside.bin
        // itself.
        assertEquals(new File(baseDir, "receive/" + outside.getAbsolutePath()).getAbsolutePath(), storePath);
        assertArrayEquals(content, FileUtil.readBytes(storePath));
        assertFalse(outside.exists());
    }

    @Test
    public void stalledReceptionGetsOnlyItsMissingBlocks() throws Exception {
        byte[] content = RandomUtil.randomBytes(2 * 65536 + 10);
        CmdMessage msg = TestNodes.fileMessage("SEND_FILE", file("stalled.bin", content));
        DBStoreServer.INST.saveSendMsg(msg);
        byte[] received = content.clone();
        // The first 65536 bytes held on the receiving side are filled with 7, so they differ from
        // the source.
        Arrays.fill(received, 0, 65536, (byte) 7);
        TestNodes.stalledReception(msg, received, 0);

        new FileReRequestTask().run();
        CmdMessage done = TestNodes.poll(HANDLER.received, msg.getMessageId());
        // The stored file still starts with the 7s, so that block was kept and not fetched again;
        // the rest had to come from the sender.
        assertArrayEquals(received, FileUtil.readBytes(((FileBody) done.getBody()).getReceivedStorePath()));
    }

    @Test
    public void failedHeaderIsAnsweredWithTheWholeFile() throws Exception {
        byte[] content = RandomUtil.randomBytes(70000);
        CmdMessage msg = TestNodes.fileMessage("SEND_FILE", file("header.bin", content));
        msg.setGroupMessageId(msg.getMessageId());
        DBStoreServer.INST.saveSendMsg(msg);
        DBStoreServer.INST.saveReceiveMsg(msg);
        CmdMessage header = new CmdMessage(msg.getMessageTrace(), "header-" + msg.getMessageId(), DefaultCMD.FILE_HEADER.name(), false);
        // The header's group ID is the file message ID, which is the layout FileReRequestTask
        // expects for a header record.
        header.setGroupMessageId(msg.getMessageId());
        FileHeaderBody headerBody = new FileHeaderBody();
        headerBody.setFileMessage(msg);
        header.setBody(headerBody);
        // Stores the header as its own receive record with HEAD_ERROR, which the task then picks
        // up.
        DBStoreServer.INST.updateReceiveMsgStatus(header, MsgStatus.HEAD_ERROR);

        new FileReRequestTask().run();
        CmdMessage done = TestNodes.poll(HANDLER.received, msg.getMessageId());
        assertArrayEquals(content, FileUtil.readBytes(((FileBody) done.getBody()).getReceivedStorePath()));
        // The header record has moved to SEND_OUT, so a later run will not ask for the file again.
        assertEquals("SEND_OUT", TestNodes.status("RECEIVE_MESSAGE", header.getMessageId()));
    }

    @Test
    public void receptionFailsPastTheRetryCount() throws Exception {
        // The source never exists, so no re-request can complete, and only the retry count ends
        // the reception.
        CmdMessage msg = TestNodes.fileMessage("SEND_FILE", new File(baseDir, "never-sent.bin"));
        TestNodes.stalledReception(msg, new byte[100]);

        new FileReRequestTask().run();
        // After the first run the count is 1, which is not above the limit of 1. Only a block
        // resend was requested and the status is unchanged.
        assertEquals("BLOCK_INTERRUPT", TestNodes.status("RECEIVE_MESSAGE", msg.getMessageId()));
        new FileReRequestTask().run();
        CmdMessage failed = TestNodes.poll(HANDLER.failed);
        assertEquals(DefaultCMD.FILE_FAILED.name(), failed.getCommand());
        // The body of FILE_FAILED is the file message itself.
        assertEquals(msg.getMessageId(), ((CmdMessage) failed.getBody()).getMessageId());
        assertEquals("ERROR", TestNodes.status("RECEIVE_MESSAGE", msg.getMessageId()));
    }

    @Test
    public void blocksOfARemovedSourceAreNotResent() {
        File removed = new File(baseDir, "removed.bin");
        CmdMessage msg = TestNodes.fileMessage("SEND_FILE", removed);
        DBStoreServer.INST.saveSendMsg(msg);
        CmdMessage resend = new CmdMessage(msg.getMessageTrace(), "resend-" + msg.getMessageId(), DefaultCMD.FILE_BLOCK_RESEND.name(), false);
        resend.setGroupMessageId(msg.getMessageId());
        FileResendBody body = new FileResendBody();
        // A one-byte block matrix. With the source gone, the handler must refuse by returning
        // false and must not create the file.
        body.setControlbyte(new byte[1]);
        resend.setBody(body);

        assertFalse(new FileBlockResendHandler().onMessageReceived(resend));
        assertFalse(removed.exists());
    }

    @Test
    public void peerLogZipIsUnzippedAndTheSentFileDeleted() throws Exception {
        File logs = new File(baseDir, "logs");
        FileUtil.writeUtf8String("log line", new File(logs, "app.log"));
        // Zips the logs dir into logs.zip, which becomes the source of the PEER_LOG transfer.
        File zip = ZipUtil.zip(logs.getAbsolutePath(), new File(baseDir, "logs.zip").getAbsolutePath());
        File target = new File(baseDir, "receive/center/peer/logs.zip");
        CmdMessage msg = TestNodes.fileMessage("PEER_LOG", zip);
        ((FileBody) msg.getBody()).setFileTargetPath("center/peer/logs.zip");
        // The relative target places the received zip at receive/center/peer/logs.zip.
        Messenger.INST.sendMsg(msg);

        assertEquals("SUCCESS", TestNodes.awaitStatus("SEND_MESSAGE", msg.getMessageId(), "SUCCESS"));
        // The zip's content ends up beside the target, the received zip and the sent zip are both
        // deleted, and the source logs dir is untouched.
        assertEquals("log line", FileUtil.readUtf8String(new File(target.getParentFile(), "app.log")));
        assertFalse(target.exists());
        assertFalse(zip.exists());
        assertTrue(new File(logs, "app.log").exists());
    }
}
