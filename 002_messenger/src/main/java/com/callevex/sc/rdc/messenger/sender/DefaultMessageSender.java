/*
 * Singleton sender that publishes a CmdMessage as JSON with class names to the queue the message
 * names, correlated by its message ID. It returns SUCCESS as soon as the template accepts the
 * publish, without waiting for a broker confirm.
 */
package com.callevex.sc.rdc.messenger.sender;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.callevex.sc.rdc.messenger.message.CmdMessage;
import com.callevex.sc.rdc.messenger.message.MsgStatus;

import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.support.CorrelationData;

/**
 * <h4>{@link DefaultMessageSender}</h4>
 * <p>功能描述: 默认消息发送实现
 */
public enum DefaultMessageSender implements IMessageSender {

    INST;

    private static final Log log = LogFactory.get();

    @Override
    public MsgStatus sendMsg(RabbitTemplate template, final CmdMessage message) {
        log.debug("{}发送消息", message.getBaseInfo());
        // A null exchange leaves RabbitTemplate to use its configured default exchange, with the
        // queue name as routing key.
        template.convertAndSend(null, message.getQueueName(),
                JSON.toJSONString(message, SerializerFeature.WriteClassName), new CorrelationData(message.getMessageId()));
        return MsgStatus.SUCCESS;
    }
}
