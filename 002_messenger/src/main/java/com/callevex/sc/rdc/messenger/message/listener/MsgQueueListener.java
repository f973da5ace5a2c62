/*
 * Channel-aware listener for general message queues that passes each delivery to
 * AbstractListener.process, where parsing, storage, the repeat check and the reply all happen.
 */
package com.callevex.sc.rdc.messenger.message.listener;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.rabbitmq.client.Channel;

import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.core.ChannelAwareMessageListener;

/**
 * <p>{@link MsgQueueListener}</p>
 * <p>通用消息监听器</p>
 */
public class MsgQueueListener extends AbstractListener implements ChannelAwareMessageListener {

    private static final Log log = LogFactory.get();

    @Override
    public void onMessage(Message message, Channel channel) throws Exception {
        super.process(message, channel);
    }

}
