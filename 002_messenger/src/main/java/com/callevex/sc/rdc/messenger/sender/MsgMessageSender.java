/*
 * Singleton sender for priority queues that publishes the CmdMessage as JSON with class names and
 * sets the AMQP priority from the message's priority. It correlates the publish by message ID and
 * returns SEND_OUT once the template accepts it.
 */
package com.callevex.sc.rdc.messenger.sender;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.callevex.sc.rdc.messenger.message.CmdMessage;
import com.callevex.sc.rdc.messenger.message.MsgStatus;

import org.springframework.amqp.AmqpException;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessagePostProcessor;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.support.CorrelationData;

/**
 * <h4>{@link MsgMessageSender}</h4>
 * <p>功能描述: 带优先级的消息发送实现
 */
public enum MsgMessageSender implements IMessageSender {

    INST;

    private static final Log log = LogFactory.get();

    @Override
    public MsgStatus sendMsg(RabbitTemplate template, final CmdMessage message) {
        log.debug("{}发送消息", message.getBaseInfo());
        //优先级队列要配置参数
        template.convertAndSend(null, message.getQueueName(), JSON.toJSONString(message, SerializerFeature.WriteClassName), new MessagePostProcessor() {
            @Override
            public Message postProcessMessage(Message amqpMessage) throws AmqpException {
                // RabbitMQ honors this priority only on queues declared with a maximum priority;
                // elsewhere it has no effect on delivery order.
                amqpMessage.getMessageProperties().setPriority(message.getPriority());
                return amqpMessage;
            }
        }, new CorrelationData(message.getMessageId()));
        return MsgStatus.SEND_OUT;
    }
}
