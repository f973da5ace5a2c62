/*
 * Shared defaults and naming constants for the messenger: default directory, retry count, file
 * retention, RPC timeouts, the 64 KB transfer block size and the reconnect delay, plus a helper
 * that builds queue names.
 */
package com.callevex.sc.rdc.messenger.helper;

import com.callevex.sc.rdc.messenger.message.MessageType;
import com.callevex.sc.rdc.messenger.model.MessengerNode;

public class Cnst {

    //默认的basedir路径
    public static final String DEFAULT_BASEDIR="basedir";
    //默认的操作重试次数
    public static final int DEFAULT_RETRY_COUNT=5;
    //默认的文件保存天数
    public static final int DEFAULT_FILE_SAVE_DAYS=10;
    //默认的rpc调用超时毫秒数
    public static final Long DEFAULT_RPC_TIMEOUT=30000L;

    //默认队列同步操作的超时毫秒数
    public static final Long DEFAULT_RPC_QUEUE_TIMEOUT=180000L;

    //通信分块大小
    public static final int FILEQUEUE_BLOCKSIZE=64*1024;

    //连接错误重试等待时间
    public static final Long CONNECT_ERROR_RETRY_DELAY=30*1000L;


    public static final String QUEUE_NAME_PREFIX="queue.";


    public static final String RPC_TEMPLATE="RPC";
    public static final String AMQP_TEMPLATE="AMQP";




    public static String buildQueueName(MessengerNode node, MessageType messageType){
        // For a node with id "n1" the result is "queue.n1." followed by the string form of the
        // message type.
        return QUEUE_NAME_PREFIX+node.getNodeid()+"."+messageType;
    }
}
