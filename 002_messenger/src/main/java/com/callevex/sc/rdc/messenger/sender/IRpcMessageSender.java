package com.callevex.sc.rdc.messenger.sender;

import com.callevex.sc.rdc.messenger.message.CmdMessage;
import com.callevex.sc.rdc.messenger.model.RPCMessageResponse;

import org.springframework.amqp.rabbit.core.RabbitTemplate;

/**
 * <h4>{@link IRpcMessageSender}</h4>
 * <p>功能描述: RPC消息发送器接口
 */
public interface IRpcMessageSender {

    /**
     * RPC消息发送
     *
     * @param template rpc对应的rabbit template
     * @param message  rpc消息
     */
    RPCMessageResponse sendMsg(RabbitTemplate template, CmdMessage message);
}
