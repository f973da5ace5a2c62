package com.callevex.sc.rdc.messenger.message;

/**
 * 消息状态
 */
public enum MsgStatus {
    /**
     * 出错
     */
    ERROR,
    /**
     * 没有对应的处理类
     */
    UNDEAL,
    /**
     * 成功
     */
    SUCCESS,
    /**
     * 已发出
     */
    SEND_OUT,
    /**
     * 文件头成功
     */
    HEAD_SUCCESS,
    /**
     * 文件头出错
     */
    HEAD_ERROR,
    /**
     * 文件块接收中
     */
    BLOCK_RECEIVEING,
    /**
     * 文件块接收中断
     */
    BLOCK_INTERRUPT,
    /**
     * 文件块出错
     */
    BLOCK_ERROR,
    /**
     * 文件块全部完成
     */
    BLOCK_SUCCESS,
    /**
     * 接收方处理类出错
     */
    RECEIVED_HANDLER_ERROR,
    /**
     * 发送方处理类出错
     */
    SENDED_HANDLER_ERROR
}
