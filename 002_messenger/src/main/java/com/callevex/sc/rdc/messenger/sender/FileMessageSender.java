/*
 * Picks a send path by command for file queues. FILE_BLOCK is published as it stands, and other
 * default commands go to DefaultMessageSender. A command that is not a DefaultCMD name counts as a
 * file transfer: its FileBody gets the block count, block size and length, and only a FILE_HEADER
 * message wrapping the whole message is sent through Messenger.
 */
package com.callevex.sc.rdc.messenger.sender;

import cn.hutool.core.util.ClassUtil;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.callevex.sc.rdc.messenger.Messenger;
import com.callevex.sc.rdc.messenger.helper.Cnst;
import com.callevex.sc.rdc.messenger.message.CmdMessage;
import com.callevex.sc.rdc.messenger.message.DefaultCMD;
import com.callevex.sc.rdc.messenger.message.MsgStatus;
import com.callevex.sc.rdc.messenger.message.body.FileBody;
import com.callevex.sc.rdc.messenger.message.body.FileHeaderBody;

import java.io.File;

import org.springframework.amqp.rabbit.core.RabbitTemplate;

/**
 * <h4>{@link FileMessageSender}</h4>
 * <p>功能描述: 文件消息发送实现
 */
public enum FileMessageSender implements IMessageSender {

    INST;

    private static final Log log = LogFactory.get();

    @Override
    public MsgStatus sendMsg(RabbitTemplate template, final CmdMessage message) {
        try {
            // valueOf throws IllegalArgumentException for a command that is not a DefaultCMD name,
            // which leads to the file-header branch. A null command throws NullPointerException
            // instead and ends as HEAD_ERROR.
            DefaultCMD defaultCmd = DefaultCMD.valueOf(message.getCommand());
            switch (defaultCmd) {
                case FILE_BLOCK:
                    try {
                        // This form publishes through the template's default exchange with the
                        // queue name as routing key and no correlation data, and a failure comes
                        // back as BLOCK_ERROR.
                        template.convertAndSend(message.getQueueName(), JSON.toJSONString(message, SerializerFeature.WriteClassName));
                    } catch (Exception e) {
                        log.error(e, "{} 发送消息失败!", message.getBaseInfo());
                        return MsgStatus.BLOCK_ERROR;
                    }
                    break;
                default:
                    //其他默认指令调用默认发送器进行发送
                    return DefaultMessageSender.INST.sendMsg(template, message);
            }
        } catch (IllegalArgumentException ex) {
            //非默认指令,按文件类型消息处理
            log.debug("{}发送文件消息,开始构建文件头信息", message.getBaseInfo());
            //首先发送文件消息的头,类消息的groupMessageId=自己
            message.setGroupMessageId(message.getMessageId());
            // Exceptions raised inside this catch block, such as from a null body, are not taken
            // by the later catch and reach the caller.
            if (!ClassUtil.isAssignable(FileBody.class, message.getBody().getClass())) {
                log.error("[{}]发送失败![{}] 需要继承自FileBody类", message.getBaseInfo(), message.getBody().getClass().getSimpleName());
                return MsgStatus.HEAD_ERROR;
            }
            FileBody filebody = (FileBody) message.getBody();
            File file = new File(filebody.getFileDiskPath());
            // Rounding up counts a partial last block: a file 2.5 block sizes long gives 3 blocks,
            // and a missing or empty file, whose length is 0, gives 0.
            int count = (int) Math.ceil(file.length() / (double) Cnst.FILEQUEUE_BLOCKSIZE);

            FileHeaderBody fileHeaderBody = new FileHeaderBody();
            filebody.setBlockNum(count);
            filebody.setBlockSize(Cnst.FILEQUEUE_BLOCKSIZE);
            filebody.setFilelength(file.length());

            fileHeaderBody.setFileMessage(message);
            CmdMessage fileheadermsg = new CmdMessage(message.getMessageTrace(), RandomUtil.simpleUUID(), DefaultCMD.FILE_HEADER.name(), false);
            fileheadermsg.setGroupMessageId(message.getMessageId());
            fileheadermsg.setBody(fileHeaderBody);

            log.debug("[{}]发送文件头信息[length={},blocknum={},blocksize={}]",
                    fileheadermsg.getGroupMessageId(),
                    filebody.getFilelength(),
                    filebody.getBlockNum(),
                    filebody.getBlockSize());
            Messenger.INST.sendMsg(fileheadermsg);
            return MsgStatus.HEAD_SUCCESS;
        } catch (Exception e) {
            log.error(e, "[{}]发送失败!", message.getBaseInfo());
            return MsgStatus.HEAD_ERROR;
        }
        // Reached only after a FILE_BLOCK publish succeeds, so that path returns null rather than
        // a status.
        return null;
    }


}
