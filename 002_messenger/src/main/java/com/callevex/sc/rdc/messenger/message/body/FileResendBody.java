/*
 * Serializable request body naming a file by its id and the id of its original message, plus a raw
 * control byte array.
 */
package com.callevex.sc.rdc.messenger.message.body;

import java.io.Serializable;

public class FileResendBody implements Serializable {

    /**
     * 文件唯一标识
     */
    private String fileId;
    /**
     * 控制码
     */
    private byte[] controlbyte;

    /**
     * 原始文件消息id
     */
    private String originalMsgId;

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    /**
     * Returns the stored array itself rather than a copy, so changes made by a caller show up in
     * the body; the setter keeps the caller's array the same way.
     */
    public byte[] getControlbyte() {
        return controlbyte;
    }

    public void setControlbyte(byte[] controlbyte) {
        this.controlbyte = controlbyte;
    }

    public String getOriginalMsgId() {
        return originalMsgId;
    }

    public void setOriginalMsgId(String originalMsgId) {
        this.originalMsgId = originalMsgId;
    }
}
