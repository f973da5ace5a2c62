/*
 * Turns a raw queue delivery into a CmdMessage, stores it when its store flag is set, finds the
 * handler for its command and records the result through DBStoreServer. Default commands go
 * straight to their handler. Every other command passes a per-ID lock that drops repeats when
 * idempotency is on, then runs its handler. A success or a dropped repeat sends a MSG_REPLAY
 * message back through replyMessage.
 */
package com.callevex.sc.rdc.messenger.message.listener;

import cn.hutool.core.util.EnumUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.alibaba.fastjson.JSON;
import com.callevex.sc.rdc.messenger.MessageIdempotentUtil;
import com.callevex.sc.rdc.messenger.Messenger;
import com.callevex.sc.rdc.messenger.message.CmdMessage;
import com.callevex.sc.rdc.messenger.message.DefaultCMD;
import com.callevex.sc.rdc.messenger.message.ICmdMessageHandler;
import com.callevex.sc.rdc.messenger.message.MsgStatus;
import com.callevex.sc.rdc.messenger.store.DBStoreServer;
import com.rabbitmq.client.Channel;

import org.springframework.amqp.core.Message;

/**
 * <h4>{@link AbstractListener}</h4>
 * <p>功能描述: 队列消息的通用处理逻辑
 */
public class AbstractListener {

    private static final Log log = LogFactory.get();

    public void process(Message message, Channel channel) {
        CmdMessage msg;
        try {
            // A body that cannot be parsed is logged and dropped with no status written, since
            // there is no message to record it under.
            msg = JSON.parseObject(message.getBody(), CmdMessage.class);
        } catch (Exception e) {
            log.error(e, "收到消息JSON序列化转换出错:{}", new String(message.getBody()));
            return;
        }
        // 先进行消息的存储
        if (msg.isStore()) {
            // Storing comes before the handler lookup, so even an unhandled command leaves a
            // record for the UNDEAL update below.
            DBStoreServer.INST.saveReceiveMsg(msg);
        }
        try {
            ICmdMessageHandler handler = Messenger.INST.getMessageHandler(msg.getCommand());
            if (handler == null) {
                DBStoreServer.INST.updateReceiveMsgStatus(msg, MsgStatus.UNDEAL);
                log.error("{}对应的消息处理类未找到,更新消息状态为{}", msg.getBaseInfo(), MsgStatus.UNDEAL.name());
                return;
            }
            //如果是默认指令不用加锁
            if (EnumUtil.getNames(DefaultCMD.class).contains(msg.getCommand())) {
                handler.onMessageReceived(msg);
                return;
            }
            log.debug("{}消息交由{}.onMessageReceived 处理", msg.getBaseInfo(), handler.getClass().getSimpleName());
            boolean isMsgIdempotent = Messenger.INST.isMsgIdempotent();//有的消息不需要保证幂等

            // Interning gives every thread with the same message ID one shared String to lock on,
            // so the consumed check and the mark below act as one step per ID.
            synchronized (msg.getMessageId().intern()) {//按消息ID加锁
                //检查消息是否已经消费过
                if (isMsgIdempotent && MessageIdempotentUtil.isConsumed(msg)) {
                    log.warn("收到重复消息：{}", msg);
                    //直接提交消费
                    replyMessage(msg);
                    return;
                }
                //将消息设置为已经消费
                MessageIdempotentUtil.consume(msg.getMessageId());
            }
            boolean result = handler.onMessageReceived(msg);
            if (result) {
                DBStoreServer.INST.updateReceiveMsgStatus(msg, MsgStatus.SUCCESS);
                replyMessage(msg);
            } else {
                log.error("{}消息消费返回false,更新状态为{},后续定时任务会重新消费", msg.getBaseInfo());
                DBStoreServer.INST.updateReceiveMsgStatus(msg, MsgStatus.RECEIVED_HANDLER_ERROR);
            }
        } catch (Exception e) {
            log.error(e, "{}消息处理出错", msg.getBaseInfo());
            DBStoreServer.INST.updateReceiveMsgStatus(msg, MsgStatus.ERROR);
        }
    }

    /**
     * 被发送方处理消息完毕后，给消息发送方发送一条消息, 注明该消息已经被被发送方消费
     *
     * @param msg 原消息对象
     */
    private void replyMessage(CmdMessage msg) {
        // The reply gets a fresh ID, is not stored, and its group ID names the original message so
        // the sender can match it.
        CmdMessage msgreply = new CmdMessage(msg.buildBackMessageTrace(), IdUtil.simpleUUID(), DefaultCMD.MSG_REPLAY.name());
        msgreply.setGroupMessageId(msg.getMessageId());//组消息ID就是当前消息
        msgreply.setStore(false);
        msgreply.setBody(msg.getBody());//方便被发送方处理
        Messenger.INST.sendMsg(msgreply);
        log.debug("{}通知消息发送方消息消费成功", msgreply.getBaseInfo());
    }
}
