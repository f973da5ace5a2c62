/*
 * Serializable description of one file transfer, carried as the body of file messages. The sender
 * fills the id, disk path, optional target path, length, MD5 and block layout. When
 * FileBlockHandler finalizes a transfer, it reads fileTargetPath and fileDiskPath to choose where
 * the assembled file goes and records that place in receivedStorePath.
 */
package com.callevex.sc.rdc.messenger.message.body;

import java.io.Serializable;

/**
 * 文件消息对象，FILE_HEADER、FILE_COMPLETE进行携带
 */
public class FileBody implements Serializable {

    /**
     * 本次传送文件ID
     */
    private String fileId;

    /**
     * 本地文件路径
     */
    private String fileDiskPath;

    /**
     * 文件目标存储路径,相对于接收方的接收目录且不能超出该目录,不定义时由接收方存入默认接收目录
     */
    private String fileTargetPath;

    /**
     * 接收方存储后的路径
     */
    private String receivedStorePath;

    /**
     * 用户自定义参数
     */
    private Serializable params;

    /**
     * 文件长度
     */
    private Long filelength;

    /**
     * 文件md5
     */
    private String fileMd5;

    /**
     * blockSize
     */
    private int blockSize;


    /**
     * blockNum
     */
    private int blockNum;

    /**
     * On the receiver only the extension of this path is used, to name the default store file when
     * no target path is given.
     */
    public String getFileDiskPath() {
        return fileDiskPath;
    }

    public void setFileDiskPath(String fileDiskPath) {
        this.fileDiskPath = fileDiskPath;
    }


    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    /**
     * When non-empty, FileBlockHandler resolves this against the receive directory. When null or
     * empty, it falls back to a store path built from the message id.
     */
    public String getFileTargetPath() {
        return fileTargetPath;
    }

    public void setFileTargetPath(String fileTargetPath) {
        this.fileTargetPath = fileTargetPath;
    }


    public Long getFilelength() {
        return filelength;
    }

    /**
     * Boxed Long, so the length may be null and prints as "null" in toString.
     */
    public void setFilelength(Long filelength) {
        this.filelength = filelength;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public void setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public void setBlockSize(int blockSize) {
        this.blockSize = blockSize;
    }

    public int getBlockNum() {
        return blockNum;
    }

    public void setBlockNum(int blockNum) {
        this.blockNum = blockNum;
    }

    /**
     * Leaves out params, MD5 and the block fields, so logs built from it don't show them.
     */
    @Override
    public String toString() {
        return "FileBody{" +
                "fileId='" + fileId + '\'' +
                ", fileDiskPath='" + fileDiskPath + '\'' +
                ", fileTargetPath='" + fileTargetPath + '\'' +
                ", receivedStorePath='" + receivedStorePath + '\'' +
                ", filelength=" + filelength +
                '}';
    }

    public String getReceivedStorePath() {
        return receivedStorePath;
    }

    /**
     * Set by the receiver after the copy, before the message is persisted and sent back in
     * FILE_COMPLETE.
     */
    public void setReceivedStorePath(String receivedStorePath) {
        this.receivedStorePath = receivedStorePath;
    }

    public Serializable getParams() {
        return params;
    }

    /**
     * Typed Serializable so that any value stored here can be serialized along with the body.
     */
    public void setParams(Serializable params) {
        this.params = params;
    }
}
