/*
 * Carries one block of a file's content in a file block message, on top of the file fields
 * inherited from FileBody.
 */
package com.callevex.sc.rdc.messenger.message.body;

/**
 * 文件块消息对象，FILE_BLOCK进行携带
 */
public class FileBlockBody extends FileBody {

    /**
     * 块序号,从0开始
     */
    private Long blockindex;

    /**
     * 块在文件中的起始位置
     */
    private long start;

    /**
     * 块的有效长度
     */
    private int limit;

    /**
     * 块内容
     */
    private byte[] content;

    /**
     * A Long, so an index that was never set is null rather than 0.
     */
    public Long getBlockindex() {
        return blockindex;
    }

    public void setBlockindex(Long blockindex) {
        this.blockindex = blockindex;
    }

    /**
     * Together with limit, this locates the block: start 4096 and limit 1024 cover file bytes 4096
     * to 5119.
     */
    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }
}
