package com.callevex.sc.rdc.messenger;

import com.callevex.sc.rdc.messenger.helper.DirHelper;
import com.callevex.sc.rdc.messenger.helper.FileWriter;
import com.callevex.sc.rdc.messenger.helper.FileWriterHelper;
import com.callevex.sc.rdc.messenger.message.CmdMessage;
import com.callevex.sc.rdc.messenger.message.MessageType;
import com.callevex.sc.rdc.messenger.message.MsgStatus;
import com.callevex.sc.rdc.messenger.message.body.FileBlockBody;
import com.callevex.sc.rdc.messenger.message.body.FileBody;
import com.callevex.sc.rdc.messenger.message.handler.AbstractMessageHandler;
import com.callevex.sc.rdc.messenger.model.MessageTrace;
import com.callevex.sc.rdc.messenger.model.MessengerNode;
import com.callevex.sc.rdc.messenger.store.DBStoreServer;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;

/**
 * Test nodes on the real broker: a system property or environment variable (RABBITMQ_ADDRESS for
 * rabbitmq.address) overrides each default, which points at this machine.
 */
public final class TestNodes {

    public static String setting(String name, String defaultValue) {
        String value = System.getProperty(name, System.getenv(name.toUpperCase().replace('.', '_')));
        return value == null ? defaultValue : value;
    }

    public static MessengerNode node(String nodeid) {
        MessengerNode node = new MessengerNode();
        node.setNodeid(nodeid);
        node.setNodename(nodeid);
        node.setAddress(setting("rabbitmq.address", "127.0.0.1:5672"));
        node.setUsername(setting("rabbitmq.username", "guest"));
        node.setPassword(setting("rabbitmq.password", "guest"));
        node.setVirtualHost(setting("rabbitmq.vhost", "/"));
        return node;
    }

    /** A connection of its own to the node's broker, for looking at the node's queues. */
    public static CachingConnectionFactory connection(MessengerNode node) {
        CachingConnectionFactory connection = new CachingConnectionFactory();
        connection.setAddresses(node.getAddress());
        connection.setUsername(node.getUsername());
        connection.setPassword(node.getPassword());
        connection.setVirtualHost(node.getVirtualHost());
        return connection;
    }

    /** A new base folder for each test JVM, so that no earlier run's store is read. */
    public static String baseDir() {
        return "target/basedir-" + System.nanoTime();
    }

    /** A connection to the started node's own store. */
    public static Connection store() throws Exception {
        String url = "jdbc:h2:file:" + DirHelper.INST.getH2Path(Messenger.INST.getConnectNode().getNodeid());
        return DriverManager.getConnection(url, "", "");
    }

    /** Reads a status column of the node's own store, or null when the message is not stored. */
    public static String status(String table, String messageId) throws Exception {
        try (Connection conn = store(); PreparedStatement pstm = conn.prepareStatement("SELECT STATUS FROM " + table + " WHERE MESSAGE_ID = ?")) {
            pstm.setString(1, messageId);
            try (ResultSet rs = pstm.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /** Waits until the status is the expected one, or the time is out; returns the last status. */
    public static String awaitStatus(String table, String messageId, String expected) throws Exception {
        String status = null;
        for (int i = 0; i < 100 && !expected.equals(status); i++) {
            Thread.sleep(i == 0 ? 0 : 100);
            status = status(table, messageId);
        }
        return status;
    }

    public static <T> T poll(BlockingQueue<T> queue) throws InterruptedException {
        return queue.poll(10, TimeUnit.SECONDS);
    }

    /** The message of the given id that reaches the queue, skipping other messages; null on time-out. */
    public static CmdMessage poll(BlockingQueue<CmdMessage> queue, String messageId) throws InterruptedException {
        CmdMessage msg;
        do {
            msg = poll(queue);
        } while (msg != null && !messageId.equals(msg.getMessageId()));
        return msg;
    }

    /** A file message from this node to itself, as a caller builds it. */
    public static CmdMessage fileMessage(String command, File file) {
        MessengerNode self = Messenger.INST.getConnectNode();
        String id = "file-" + System.nanoTime();
        CmdMessage msg = new CmdMessage(new MessageTrace(self, self, self), id, command);
        FileBody body = new FileBody();
        body.setFileId(id);
        body.setFileDiskPath(file.getAbsolutePath());
        msg.setBody(body);
        return msg;
    }

    /**
     * The reception of a file message, as the header and block handlers leave it when only the given
     * blocks of the content have arrived and its FileWriter has found it stalled.
     */
    public static void stalledReception(CmdMessage msg, byte[] content, int... blocks) throws Exception {
        FileBody body = (FileBody) msg.getBody();
        body.setBlockNum((content.length + 65535) / 65536);
        body.setBlockSize(65536);
        body.setFilelength((long) content.length);
        msg.setGroupMessageId(msg.getMessageId());
        msg.setMessageType(MessageType.FILE);
        DBStoreServer.INST.saveReceiveMsg(msg);
        FileWriter writer = FileWriterHelper.INST.addFileWriter(msg);
        for (int block : blocks) {
            FileBlockBody blockBody = new FileBlockBody();
            blockBody.setBlockindex((long) block);
            blockBody.setStart(block * 65536L);
            blockBody.setContent(Arrays.copyOfRange(content, block * 65536, Math.min(content.length, (block + 1) * 65536)));
            blockBody.setLimit(blockBody.getContent().length);
            writer.write(blockBody);
        }
        DBStoreServer.INST.updateReceiveMsgStatus(msg.getMessageId(), MsgStatus.BLOCK_INTERRUPT);
    }

    /** Records what a command's handler is called with. */
    public static class RecordingHandler extends AbstractMessageHandler {
        public final BlockingQueue<CmdMessage> received = new LinkedBlockingQueue<>();
        public final BlockingQueue<CmdMessage> sended = new LinkedBlockingQueue<>();
        public final BlockingQueue<CmdMessage> failed = new LinkedBlockingQueue<>();

        @Override
        public boolean onMessageReceived(CmdMessage message) {
            return received.add(message);
        }

        @Override
        public boolean onMessageSended(CmdMessage message) {
            return sended.add(message);
        }

        @Override
        public void onMessageRetryFailed(CmdMessage message) {
            failed.add(message);
        }
    }
}
