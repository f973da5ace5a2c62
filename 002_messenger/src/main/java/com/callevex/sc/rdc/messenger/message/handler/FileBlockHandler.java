/*
 * Receives file blocks and finalizes the transfer once the last one arrives. Each block goes to
 * the FileWriter registered in FileWriterHelper under the message's group id, and that writer's
 * base file message holds the FileBody. When the writer reports completion, completeFile copies
 * the buffer file to its store path and persists the message. It then passes the message to the
 * handler registered for the file's own command; on success it sends FILE_COMPLETE back and
 * unregisters the writer. Receive status moves through BLOCK_RECEIVEING, BLOCK_SUCCESS and
 * SUCCESS, or to BLOCK_ERROR or RECEIVED_HANDLER_ERROR on failure.
 */
package com.callevex.sc.rdc.messenger.message.handler;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.StrUtil;

import com.callevex.sc.rdc.messenger.Messenger;
import com.callevex.sc.rdc.messenger.helper.DirHelper;
import com.callevex.sc.rdc.messenger.helper.FileWriter;
import com.callevex.sc.rdc.messenger.helper.FileWriterHelper;
import com.callevex.sc.rdc.messenger.message.CmdMessage;
import com.callevex.sc.rdc.messenger.message.DefaultCMD;
import com.callevex.sc.rdc.messenger.message.ICmdMessageHandler;
import com.callevex.sc.rdc.messenger.message.MsgStatus;
import com.callevex.sc.rdc.messenger.message.body.FileBlockBody;
import com.callevex.sc.rdc.messenger.message.body.FileBody;
import com.callevex.sc.rdc.messenger.store.DBStoreServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileBlockHandler extends AbstractMessageHandler{
    private static Logger log= LoggerFactory.getLogger(FileBlockHandler.class);

    /**
     * 接收文件块:
     * 1. 将文件块写入disk
     * 2. 文件块全部接收完成后,转存文件并交由业务处理器处理
     */

    @Override
    public boolean onMessageReceived(CmdMessage message){
        // The cast sits outside the try, so a body of another type throws to the caller instead of
        // setting BLOCK_ERROR.
        FileBlockBody body= (FileBlockBody) message.getBody();
        try {
            //判断本地文件写入器是否存在,不存在则丢弃
            FileWriter fileWriter= FileWriterHelper.INST.getFileWriter(message.getGroupMessageId());
            // A missing writer means no writer is registered for this group id, including after a
            // completed transfer removed it. The block is then rejected without changing any
            // status.
            if(fileWriter==null){
                log.error("{} 块文件接收出错,块索引[{}],文件本地缓存文件未找到",message.getBaseInfo(),body.getBlockindex());
                return false;
            }
            CmdMessage basefilemsg=fileWriter.getFilemessage();
            // Only block index 0 switches the stored status to receiving; the index is a Long, so
            // it is compared with equals against 0L.
            if(body.getBlockindex().equals(0L)){
                DBStoreServer.INST.updateReceiveMsgStatus(basefilemsg.getGroupMessageId(), MsgStatus.BLOCK_RECEIVEING);
                log.info("{}文件接收开始",basefilemsg.getBaseInfo());
            }
            //写入文件
            boolean isComplete= fileWriter.write(body);
            // 数据接收完毕,进行后续业务处理
            if(isComplete){
                // Runs only when the writer reports that the whole file has been written.
                this.completeFile(basefilemsg);
            }
            return true;
        }catch (Exception e){
            // Exceptions from the writer or from completeFile mark the group as BLOCK_ERROR and
            // reject the block.
            log.error("{}块文件接收出错,块索引[{}]",message.getBaseInfo(),body.getBlockindex(),e);
            //更新接收状态为块错误
            DBStoreServer.INST.updateReceiveMsgStatus(message.getGroupMessageId(),MsgStatus.BLOCK_ERROR);
            return false;
        }
    }

    /**
     * Synchronized on the handler instance, so finalizations of different files run one at a time.
     */
    private synchronized void completeFile(CmdMessage basefilemsg){
        log.info("{}文件接收完成,进行后续处理",basefilemsg.getBaseInfo());
        FileBody fileBody= (FileBody) basefilemsg.getBody();

        //业务可依赖的文件地址信息,完成转存,后续handler只需要处理已接收完毕文件信息
        String bufferfilepath= DirHelper.INST.getReceiveBufferPath(basefilemsg.getMessageId());
        String controlfilepath=DirHelper.INST.getReceiveMatrixPath(basefilemsg.getMessageId());
        String receiveStorePath;
        // With target "a/b.txt" and receive directory R, the store path is the absolute form of
        // R/a/b.txt. Without a target, a sender path "/x/report.txt" gives extension "txt" for the
        // default store file name.
        if(StrUtil.isNotEmpty(fileBody.getFileTargetPath())){
            //目标路径相对于接收目录,不能超出接收目录
            receiveStorePath= FileUtil.getAbsolutePath(FileUtil.file(DirHelper.INST.getReceivePath(),fileBody.getFileTargetPath()));
        }else{
            String basefilesuffix=FileUtil.extName(fileBody.getFileDiskPath());
            receiveStorePath=DirHelper.INST.getReceiveStoreFilePath(basefilemsg.getMessageId(),basefilesuffix);
        }
        log.debug("{}文件传输完成,进行文件转存从{}到{}",basefilemsg.getBaseInfo(),bufferfilepath,receiveStorePath);
        //转存文件到配置位置
        FileUtil.copy(bufferfilepath,receiveStorePath, true);
        // The copy overwrites any existing file at the store path, and the buffer and control
        // files are deleted only after it succeeds.
        log.debug("{}文件转存完成,删除临时缓冲文件{},{}",basefilemsg.getBaseInfo(),bufferfilepath,controlfilepath);
        FileUtil.del(bufferfilepath);
        FileUtil.del(controlfilepath);
        // Set before saving so that the persisted message, the business handler and the reply all
        // carry the final location.
        fileBody.setReceivedStorePath(receiveStorePath);

        //先持久化当前文件信息
        //持久化消息
        DBStoreServer.INST.saveReceiveMsg(basefilemsg);
        DBStoreServer.INST.updateReceiveMsgStatus(basefilemsg.getGroupMessageId(),MsgStatus.BLOCK_SUCCESS);



        // The writer is looked up again after persisting; if it is gone, the business handler and
        // the reply are skipped.
        FileWriter fileWriter= FileWriterHelper.INST.getFileWriter(basefilemsg.getGroupMessageId());
        if(fileWriter==null){
            //文件写入器已不存在,不再进行后续处理
            return ;
        }
        try{
            //进行后续处理
            ICmdMessageHandler handler=Messenger.INST.getMessageHandler(basefilemsg.getCommand());
            boolean result =false;
            // With no handler registered for the file's command, the transfer is treated as
            // handled.
            if(handler==null){
                //使用默认行为
                result=true;
                log.error("{}未找到文件接收完成后续处理类,系统默认文件指令处理成功",basefilemsg.getBaseInfo());
            }else{
                log.debug("{}文件接收完成,交由{}.onMessageReceived处理",basefilemsg.getBaseInfo(),handler.getClass().getSimpleName());
                result=handler.onMessageReceived(basefilemsg);
                log.debug("{} {}.onMessageReceived 处理结果{}",basefilemsg.getBaseInfo(),handler.getClass().getSimpleName(),result);
            }
            //构建回复消息
            if(result){
                //构建文件复制完成返回信息
                log.debug("{}构建文件接收完成返回消息",basefilemsg.getBaseInfo());
                // The reply reuses the original FileBody, now holding receivedStorePath, and takes
                // the original message id as its group id.
                CmdMessage completemsg = new CmdMessage(basefilemsg.buildBackMessageTrace(),
                        RandomUtil.simpleUUID(), DefaultCMD.FILE_COMPLETE.name(),false);
                completemsg.setGroupMessageId(basefilemsg.getMessageId());
                completemsg.setBody(basefilemsg.getBody());
                //更新文件消息状态
                DBStoreServer.INST.updateReceiveMsgStatus(basefilemsg,MsgStatus.SUCCESS);
                log.debug("{}更新文件消息状态:{}",basefilemsg.getBaseInfo(),MsgStatus.SUCCESS.toString());
                Messenger.INST.sendMsg(completemsg);
                log.debug("{}发送文件接收完成消息",basefilemsg.getBaseInfo());
                //释放本地文件缓存操作类
                FileWriterHelper.INST.removeFileWriter(basefilemsg.getGroupMessageId());
                log.debug("{}移除本地文件缓存文件操作类",basefilemsg.getBaseInfo());
            }else{
                //更新消息处理状态
                DBStoreServer.INST.updateReceiveMsgStatus(basefilemsg,MsgStatus.RECEIVED_HANDLER_ERROR);
                log.debug("{}更新文件消息状态:{},等待定时任务会进行再次处理",basefilemsg.getBaseInfo(),MsgStatus.RECEIVED_HANDLER_ERROR.toString());
            }
        }catch ( Exception e){
            //异常处理
            DBStoreServer.INST.updateReceiveMsgStatus(basefilemsg.getGroupMessageId(),MsgStatus.RECEIVED_HANDLER_ERROR);
            log.error("{}文件接收完成后续处理出错",basefilemsg.getBaseInfo(),e);
        }
    }

}
