/*
 * Wraps the original file CmdMessage so that a file-header command can carry it whole as its body.
 */
package com.callevex.sc.rdc.messenger.message.body;

import com.callevex.sc.rdc.messenger.message.CmdMessage;

import java.io.Serializable;

/**
 * 文件头部基本传送指令，携带原始文件消息
 */
public class FileHeaderBody implements Serializable {

    /**
     * 原始传送对象
     */
    private CmdMessage fileMessage;

    public CmdMessage getFileMessage() {
        return fileMessage;
    }

    public void setFileMessage(CmdMessage fileMessage) {
        this.fileMessage = fileMessage;
    }
}
