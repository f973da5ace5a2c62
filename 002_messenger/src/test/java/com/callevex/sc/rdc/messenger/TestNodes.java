package com.callevex.sc.rdc.messenger;

import com.callevex.sc.rdc.messenger.helper.DirHelper;
import com.callevex.sc.rdc.messenger.model.MessengerNode;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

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

    /** A new base folder for each test JVM, so that no earlier run's store is read. */
    public static String baseDir() {
        return "target/basedir-" + System.nanoTime();
    }

    /** Reads a status column of the node's own store, or null when the message is not stored. */
    public static String status(String table, String messageId) throws Exception {
        String url = "jdbc:h2:file:" + DirHelper.INST.getH2Path(Messenger.INST.getConnectNode().getNodeid());
        try (Connection conn = DriverManager.getConnection(url, "", "");
             PreparedStatement pstm = conn.prepareStatement("SELECT STATUS FROM " + table + " WHERE MESSAGE_ID = ?")) {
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
}
