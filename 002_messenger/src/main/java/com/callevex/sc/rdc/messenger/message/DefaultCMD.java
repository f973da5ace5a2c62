/*
 * Commands the messenger handles itself, each bound to the MessageType it travels as. The single
 * message receipt is MSG, and the other seven constants cover the file-transfer steps (header,
 * header ready, block, complete, resend, block resend, failed) and are all FILE.
 */
package com.callevex.sc.rdc.messenger.message;

/**
 *  设定默认cmd，内置业务处理内容
 */

/**
 * 消息处理组件已经内置处理的指令
 */
public enum DefaultCMD {
    /**
     * 消息回执
     */
    MSG_REPLAY(MessageType.MSG),

    /**
     * 文件头部
     */
    FILE_HEADER(MessageType.FILE),
    /**
     * 文件头部准备完毕
     */
    FILE_HEADER_READY(MessageType.FILE),
    /**
     * 文件块
     */
    FILE_BLOCK(MessageType.FILE),
    /**
     * 文件完成
     */
    FILE_COMPLETE(MessageType.FILE),

    /**
     * 文件重发
     */
    FILE_RESEND(MessageType.FILE),

    /**
     * 文件块重发
     */
    FILE_BLOCK_RESEND(MessageType.FILE),

    /**
     * 文件失败处理
     */
    FILE_FAILED(MessageType.FILE);

    /**
     * Fixed per constant at construction; no constant here uses RPC.
     */
    private MessageType messageType;

    DefaultCMD(MessageType messageType) {
        this.messageType = messageType;
    }

    public MessageType getMessageType() {
        return messageType;
    }
}
