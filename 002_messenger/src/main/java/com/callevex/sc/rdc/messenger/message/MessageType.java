package com.callevex.sc.rdc.messenger.message;

/**
 * 消息类型
 */
public enum MessageType {
    /**
     * 文件传输
     */
    FILE,

    /**
     * 消息
     */
    MSG,

    /**
     * RPC 调用模式
     */
    RPC,



}
