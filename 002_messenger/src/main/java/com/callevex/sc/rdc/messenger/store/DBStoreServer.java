/*
 * Keeps a node's messages in a local H2 file database through a single enum instance. init opens a
 * connection pool on the node's file and creates three tables; after that, each save, update,
 * query and delete borrows a pooled connection for one statement. Sent and received messages share
 * one column layout and are stored as fastjson text with class names, keyed by message ID, while
 * the consumed table keeps only IDs and times. Storage failures after init are logged and turned
 * into an empty list, null or a zero count.
 */
package com.callevex.sc.rdc.messenger.store;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.callevex.sc.rdc.messenger.exception.MessengerException;
import com.callevex.sc.rdc.messenger.helper.DirHelper;
import com.callevex.sc.rdc.messenger.message.CmdMessage;
import com.callevex.sc.rdc.messenger.message.MsgStatus;
import com.callevex.sc.rdc.messenger.store.entity.DbReceiveMessage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.h2.jdbcx.JdbcConnectionPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 节点本地存储(H2文件库): 发送的消息、接收的消息和已消费的消息ID.
 * 存储出错只记录日志, 不向调用方抛出.
 */
public enum DBStoreServer {

    /**
     * The single instance; the pool lives on it, so all callers share one database.
     */
    INST;

    private static Logger log = LoggerFactory.getLogger(DBStoreServer.class);

    private static final String SEND_TABLE = "SEND_MESSAGE";
    private static final String RECEIVE_TABLE = "RECEIVE_MESSAGE";
    private static final String CONSUMED_TABLE = "CONSUMED_MESSAGE";
    /**
     * Shared by the send and receive tables. RETRY_COUNT starts at 0 and is raised only for
     * received messages, while STATUS may stay null.
     */
    private static final String MESSAGE_COLUMNS = "(MESSAGE_ID VARCHAR(255) PRIMARY KEY, GROUP_MESSAGE_ID VARCHAR(255),"
            + " COMMAND VARCHAR(255), MESSAGE_TYPE VARCHAR(16), STATUS VARCHAR(32), CONTENT CLOB,"
            + " RETRY_COUNT INT DEFAULT 0 NOT NULL, CREATE_TIME TIMESTAMP, UPDATE_TIME TIMESTAMP)";
    /**
     * IF NOT EXISTS lets init run on an existing file and keep its data.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE IF NOT EXISTS " + SEND_TABLE + MESSAGE_COLUMNS,
            "CREATE TABLE IF NOT EXISTS " + RECEIVE_TABLE + MESSAGE_COLUMNS,
            "CREATE TABLE IF NOT EXISTS " + CONSUMED_TABLE + "(MESSAGE_ID VARCHAR(255) PRIMARY KEY, CREATE_TIME TIMESTAMP)"};
    //接收未结束的文件消息状态, 新存入时状态为空
    private static final MsgStatus[] RECEIVING_STATUS = {MsgStatus.BLOCK_RECEIVEING, MsgStatus.BLOCK_INTERRUPT,
            MsgStatus.BLOCK_ERROR};

    /**
     * Null before init and after shutdown. Calls made then fail inside their try blocks and are
     * only logged.
     */
    private JdbcConnectionPool pool;

    public void init(String user, String password, String nodeid) throws MessengerException {
        // Each node gets its own database file, located by DirHelper from the node ID.
        String url = "jdbc:h2:file:" + DirHelper.INST.getH2Path(nodeid);
        try {
            pool = JdbcConnectionPool.create(url, user, password);
            try (Connection conn = pool.getConnection(); Statement stm = conn.createStatement()) {
                for (String sql : SCHEMA) {
                    stm.execute(sql);
                }
            }
            log.info("本地数据库初始化完成:{}", url);
        } catch (Exception e) {
            // A failure in opening the pool or in creating a table is rethrown with the URL.
            throw new MessengerException("本地数据库初始化失败:" + url, e);
        }
    }

    public void shutdown() {
        if (pool != null) {
            // Clearing the field after dispose lets a later init open a new pool.
            pool.dispose();
            pool = null;
        }
    }

    public void saveSendMsg(CmdMessage message) {
        // No status on first save; status is set only through the update methods.
        save(SEND_TABLE, message, null);
    }

    public void saveReceiveMsg(CmdMessage message) {
        save(RECEIVE_TABLE, message, null);
    }

    public CmdMessage getSendMsg(String messageId) {
        // Reads the send table with the same row mapper used for received messages; an unknown ID
        // gives null.
        List<DbReceiveMessage> list = query("SELECT CONTENT, STATUS FROM " + SEND_TABLE + " WHERE MESSAGE_ID = ?", messageId);
        return list.isEmpty() ? null : list.get(0).getCmdMessage();
    }

    public void updateSendMsgStatus(CmdMessage message, MsgStatus status) {
        updateStatus(SEND_TABLE, message, status);
    }

    public void updateSendMsgStatus(String messageId, MsgStatus status) {
        // Updates by ID only; unlike the CmdMessage overload, nothing is inserted when the ID is
        // missing.
        execute("UPDATE " + SEND_TABLE + " SET STATUS = ?, UPDATE_TIME = ? WHERE MESSAGE_ID = ?", status.name(), now(), messageId);
    }

    public void updateReceiveMsgStatus(CmdMessage message, MsgStatus status) {
        updateStatus(RECEIVE_TABLE, message, status);
    }

    public void updateReceiveMsgStatus(String messageId, MsgStatus status) {
        execute("UPDATE " + RECEIVE_TABLE + " SET STATUS = ?, UPDATE_TIME = ? WHERE MESSAGE_ID = ?", status.name(), now(), messageId);
    }

    /**
     * 接收未结束的文件消息(不含文件头等内置指令消息, 其状态在存入时即已设置)
     */
    public List<DbReceiveMessage> getNotCompleteFileMessage() {
        // The three placeholders match the three entries of RECEIVING_STATUS, so changing that
        // array means changing this SQL.
        return query("SELECT CONTENT, STATUS FROM " + RECEIVE_TABLE + " WHERE MESSAGE_TYPE = 'FILE'"
                + " AND (STATUS IS NULL OR STATUS IN (?, ?, ?))", (Object[]) names(RECEIVING_STATUS));
    }

    public List<DbReceiveMessage> getReceiveMsgByStatus(MsgStatus... statuses) {
        // Builds one placeholder per status, so two statuses give IN (?, ?). With none, the single
        // placeholder stays unbound, the query fails and an empty list is returned.
        StringBuilder sql = new StringBuilder("SELECT CONTENT, STATUS FROM " + RECEIVE_TABLE + " WHERE STATUS IN (?");
        for (int i = 1; i < statuses.length; i++) {
            sql.append(", ?");
        }
        return query(sql.append(")").toString(), (Object[]) names(statuses));
    }

    /**
     * 接收消息的重新请求次数加一, 返回加一后的次数; 消息不存在时返回0
     */
    public int increaseReceiveMsgRetryCount(String messageId) {
        // The increment and the read are two statements, each on its own connection. A missing ID
        // updates no row and reads null, so the method returns 0.
        execute("UPDATE " + RECEIVE_TABLE + " SET RETRY_COUNT = RETRY_COUNT + 1 WHERE MESSAGE_ID = ?", messageId);
        Object count = queryValue("SELECT RETRY_COUNT FROM " + RECEIVE_TABLE + " WHERE MESSAGE_ID = ?", messageId);
        return count == null ? 0 : (Integer) count;
    }

    public String findConsumedMessage(String messageId) {
        // Returns the ID itself when it was consumed, and null when it was not or on error.
        return (String) queryValue("SELECT MESSAGE_ID FROM " + CONSUMED_TABLE + " WHERE MESSAGE_ID = ?", messageId);
    }

    public void saveConsumedMessage(String messageId) {
        // MERGE with KEY is H2's insert-or-update, so saving an ID twice keeps one row and moves
        // its CREATE_TIME to now.
        execute("MERGE INTO " + CONSUMED_TABLE + " KEY(MESSAGE_ID) VALUES (?, ?)", messageId, now());
    }

    /**
     * 删除在指定时间之前最后更新的消息和已消费的消息ID
     */
    public void deleteBefore(Date time) {
        // Rows with a time equal to the cutoff stay. The consumed table is pruned by CREATE_TIME,
        // the other two by their last update.
        Timestamp before = new Timestamp(time.getTime());
        execute("DELETE FROM " + SEND_TABLE + " WHERE UPDATE_TIME < ?", before);
        execute("DELETE FROM " + RECEIVE_TABLE + " WHERE UPDATE_TIME < ?", before);
        execute("DELETE FROM " + CONSUMED_TABLE + " WHERE CREATE_TIME < ?", before);
    }

    //按消息ID存入或替换消息内容, 已有的状态和重试次数保留
    private void save(String table, CmdMessage message, MsgStatus status) {
        String content = JSON.toJSONString(message, SerializerFeature.WriteClassName);
        String type = message.getMessageType() == null ? null : message.getMessageType().name();
        Timestamp now = now();
        // Updating first keeps an existing row's STATUS, RETRY_COUNT and CREATE_TIME. Only when no
        // row matched is a new row inserted, with the given status or null.
        int count = execute("UPDATE " + table + " SET GROUP_MESSAGE_ID = ?, COMMAND = ?, MESSAGE_TYPE = ?, CONTENT = ?,"
                + " UPDATE_TIME = ? WHERE MESSAGE_ID = ?", message.getGroupMessageId(), message.getCommand(), type, content,
                now, message.getMessageId());
        if (count == 0) {
            execute("INSERT INTO " + table + " (MESSAGE_ID, GROUP_MESSAGE_ID, COMMAND, MESSAGE_TYPE, STATUS, CONTENT,"
                    + " CREATE_TIME, UPDATE_TIME) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", message.getMessageId(),
                    message.getGroupMessageId(), message.getCommand(), type, status == null ? null : status.name(),
                    content, now, now);
        }
    }

    //消息未存入时先存入
    private void updateStatus(String table, CmdMessage message, MsgStatus status) {
        // status must be non-null, since its name is taken before the call. If no row has this ID,
        // save inserts the message with the status already set.
        int count = execute("UPDATE " + table + " SET STATUS = ?, UPDATE_TIME = ? WHERE MESSAGE_ID = ?", status.name(), now(),
                message.getMessageId());
        if (count == 0) {
            save(table, message, status);
        }
    }

    private List<DbReceiveMessage> query(String sql, Object... params) {
        List<DbReceiveMessage> list = new ArrayList<>();
        try (Connection conn = pool.getConnection(); PreparedStatement pstm = prepare(conn, sql, params);
             ResultSet rs = pstm.executeQuery()) {
            while (rs.next()) {
                // Column 1 is CONTENT and column 2 is STATUS, so every SQL passed here must select
                // them in that order.
                String status = rs.getString(2);
                list.add(new DbReceiveMessage(JSON.parseObject(rs.getString(1), CmdMessage.class),
                        status == null ? null : MsgStatus.valueOf(status)));
            }
        } catch (Exception e) {
            // Rows read before a failure, such as a stored status that is not an enum name, are
            // still returned.
            log.error("本地数据库查询出错:{}", sql, e);
        }
        return list;
    }

    //查询第一行第一列, 没有结果或出错时为null
    private Object queryValue(String sql, Object... params) {
        try (Connection conn = pool.getConnection(); PreparedStatement pstm = prepare(conn, sql, params);
             ResultSet rs = pstm.executeQuery()) {
            return rs.next() ? rs.getObject(1) : null;
        } catch (Exception e) {
            log.error("本地数据库查询出错:{}", sql, e);
            return null;
        }
    }

    private int execute(String sql, Object... params) {
        try (Connection conn = pool.getConnection(); PreparedStatement pstm = prepare(conn, sql, params)) {
            return pstm.executeUpdate();
        } catch (Exception e) {
            log.error("本地数据库操作出错:{}", sql, e);
            // Returns 0 on failure, so a failed UPDATE in save or updateStatus falls through to an
            // INSERT attempt.
            return 0;
        }
    }

    private PreparedStatement prepare(Connection conn, String sql, Object... params) throws SQLException {
        PreparedStatement pstm = conn.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            // JDBC parameters are 1-based while the array is 0-based.
            pstm.setObject(i + 1, params[i]);
        }
        return pstm;
    }

    private static String[] names(MsgStatus[] statuses) {
        String[] names = new String[statuses.length];
        for (int i = 0; i < statuses.length; i++) {
            names[i] = statuses[i].name();
        }
        return names;
    }

    private static Timestamp now() {
        return new Timestamp(System.currentTimeMillis());
    }
}
