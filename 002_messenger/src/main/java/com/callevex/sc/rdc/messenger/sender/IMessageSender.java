package com.callevex.sc.rdc.messenger.sender;

import com.callevex.sc.rdc.messenger.message.CmdMessage;
import com.callevex.sc.rdc.messenger.message.MsgStatus;

import org.springframework.amqp.rabbit.core.RabbitTemplate;

/**
 * <h4>{@link IMessageSender}</h4>
 * <p>功能描述: 消息发送器接口
 */
public interface IMessageSender {

    /**
     * 消息发送具体实现
     * @param template rabbit工具类
     * @param message 命令消息体
     * @return 消息发送状态
     */
    MsgStatus sendMsg(RabbitTemplate template, final CmdMessage message);
}
