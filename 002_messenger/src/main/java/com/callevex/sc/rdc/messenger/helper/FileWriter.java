/*
 * Reassembles one incoming file that arrives as separate blocks. Each block's bytes are written at
 * their offset in a buffer file, and a matrix with one byte per block is set to 1 as blocks arrive
 * and mirrored in a control file, so a later writer for the same message id resumes from the saved
 * matrix. A scheduled task compares the matrix with a snapshot every two minutes and records in
 * DBStoreServer whether reception is progressing or interrupted. When the last block arrives the
 * files are closed and the timer stops; close does the same for a writer dropped before
 * completion.
 */
package com.callevex.sc.rdc.messenger.helper;

import cn.hutool.core.io.FileUtil;

import com.callevex.sc.rdc.messenger.message.CmdMessage;
import com.callevex.sc.rdc.messenger.message.MsgStatus;
import com.callevex.sc.rdc.messenger.message.body.FileBlockBody;
import com.callevex.sc.rdc.messenger.message.body.FileBody;
import com.callevex.sc.rdc.messenger.store.DBStoreServer;
import com.callevex.sc.rdc.messenger.thread.ThreadExecutor;
import com.callevex.sc.rdc.sdk.thread.ThreadPoolBuilder;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileWriter {
    private static Logger log= LoggerFactory.getLogger(FileWriter.class);
    /**
     * Inactivity is declared on the eleventh consecutive check without change, i.e. after about 20
     * minutes of no new blocks at the 2-minute period.
     */
    private static final int MAX_CHECK_COUNT = 10;

    private String messageid;

    //数据文件接收对象
    private String bufferfilepath;
    private RandomAccessFile bufferfile;

    //控制文件接收对象
    private String controlfilepath;
    private RandomAccessFile controlfile;

    private byte[] matrix;

    private CmdMessage filemessage;
    private FileBody fileBody;

    private ScheduledExecutorService activeTimer;
    private int activecheckcount;
    private boolean isActive;

    private byte[] lastmatrix;

    public FileWriter(CmdMessage filemessage) throws IOException {
        this.filemessage=filemessage;
        messageid=filemessage.getMessageId();
        fileBody=(FileBody) filemessage.getBody();

        //构建接收结果文件
        bufferfilepath= DirHelper.INST.getReceiveBufferPath(messageid);
        // Mode "rwd" makes each write to the file content reach storage synchronously.
        bufferfile=new RandomAccessFile(bufferfilepath,"rwd");

        controlfilepath=DirHelper.INST.getReceiveMatrixPath(messageid);
        // An existing control file means an earlier partial receive, so its saved matrix is reused
        // and already received blocks stay marked.
        if(FileUtil.exist(controlfilepath)) {
            matrix= FileUtil.readBytes(controlfilepath);
            controlfile=new RandomAccessFile(controlfilepath,"rwd");
        } else {
            controlfile=new RandomAccessFile(controlfilepath,"rwd");
            // A negative block count is rejected after closing both files so their handles are not
            // left open; a count of 0 yields an empty matrix.
            if(fileBody.getBlockNum()<0){
                bufferfile.close();
                controlfile.close();
                throw new IOException(filemessage.getBaseInfo()+"文件块数量无效");
            }
            matrix = new byte[fileBody.getBlockNum()];
            controlfile.write(matrix);
        }

        isActive=true;
        activeTimer= ThreadPoolBuilder.scheduledPool().setThreadNamePrefix(ThreadExecutor.FILEWATCHER_EXECUTOR_NAME).build();
        //保存快照,定时比较接收进度判断是否仍在活动
        lastmatrix=matrix.clone();
        activeTimer.scheduleAtFixedRate(()->{
            if(!Arrays.equals(matrix,lastmatrix)){
                lastmatrix=matrix.clone();
                activecheckcount=0;
                isActive=true;
                DBStoreServer.INST.updateReceiveMsgStatus(messageid,MsgStatus.BLOCK_RECEIVEING);
                log.debug("{}文件接收中",filemessage.getBaseInfo());
            }else{
                activecheckcount++;
                if(activecheckcount>MAX_CHECK_COUNT){
                    isActive=false;
                    log.debug("{}文件接收中断,重试{}次后为未活动状态.",filemessage.getBaseInfo(),MAX_CHECK_COUNT);
                    DBStoreServer.INST.updateReceiveMsgStatus(messageid,MsgStatus.BLOCK_INTERRUPT);
                }
            }

        },0,2, TimeUnit.MINUTES);
        
        
    }

    public boolean write(FileBlockBody body) throws Exception{
        byte[] content=body.getContent();
        // limit may be smaller than the content array, letting the last block carry fewer bytes
        // than its buffer.
        if(content==null||body.getStart()<0||body.getLimit()<0||body.getLimit()>content.length
                ||body.getBlockindex()<0||body.getBlockindex()>=matrix.length){
            throw new IOException(filemessage.getBaseInfo()+"文件块参数越界");
        }
        boolean writeControlFile;
        // Locking on the buffer file keeps each seek and write pair from interleaving with another
        // caller's.
        synchronized (bufferfile) {
            bufferfile.seek(body.getStart());
            bufferfile.write(content, 0, body.getLimit());
            writeControlFile = writeControlFile(body.getBlockindex());
        }
        return writeControlFile;
    }

    private boolean writeControlFile(long blockindex) throws IOException {
        if(blockindex<0||blockindex>=matrix.length){
            throw new IOException(filemessage.getBaseInfo()+"文件块序号越界");
        }
        int index=(int)blockindex;
        // The in-memory mark comes first so that, for the final block, the completeness check
        // below sees every byte set.
        matrix[index]=1;
        synchronized (controlfile) {
            // When complete the control file is closed without this block's byte being written,
            // and true tells the caller the whole file has arrived.
            if (isComplete(matrix)) {
                try {
                    activeTimer.shutdown();
                    bufferfile.close();
                    controlfile.close();
                } catch (IOException e) {
                    log.error("{}文件后续操作失败", filemessage.getBaseInfo(), e);
                }
                return true;
            } else {
                controlfile.seek(index);
                controlfile.writeByte(1);
                return false;
            }
        }
    }

    /**
     * A null or empty matrix counts as complete.
     */
    private boolean isComplete(byte[] matrix){
        if(matrix!=null&&matrix.length>0){
            for(byte b:matrix){
                if(b==0){
                    return false;
                }
            }
        }
        return true;
    }

    public CmdMessage getFilemessage() {
        return filemessage;
    }

    public boolean isActive() {
        return isActive;
    }

    public void close(){
       try {
           bufferfile.close();
           controlfile.close();
           activeTimer.shutdown();
       }catch(Exception e){
           log.error("{}释放文件资源出错", filemessage.getBaseInfo(), e);
       }
    }
}
