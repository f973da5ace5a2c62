/*
 * Channel-aware listener for file queues that hands every delivery unchanged to the shared process
 * flow of AbstractListener.
 */
package com.callevex.sc.rdc.messenger.message.listener;

import com.rabbitmq.client.Channel;

import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.core.ChannelAwareMessageListener;

/**
 * <p>{@link FileQueueListener}</p>
 * <p>文件消息监听器</p>
 */
public class FileQueueListener extends AbstractListener implements ChannelAwareMessageListener {

    @Override
    public void onMessage(Message message, Channel channel) throws Exception {
        super.process(message, channel);
    }

}
