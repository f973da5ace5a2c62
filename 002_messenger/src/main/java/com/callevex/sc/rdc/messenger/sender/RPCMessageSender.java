/*
 * Sends a CmdMessage as a blocking RPC and turns whatever comes back into an RPCMessageResponse. A
 * null reply is treated as a timeout, and a String is parsed as the JSON that RpcQueueListener
 * returns. Any other object is wrapped with a protocol error.
 */
package com.callevex.sc.rdc.messenger.sender;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.callevex.sc.rdc.messenger.helper.Cnst;
import com.callevex.sc.rdc.messenger.message.CmdMessage;
import com.callevex.sc.rdc.messenger.model.RPCMessageResponse;

import java.io.Serializable;

import org.springframework.amqp.rabbit.core.RabbitTemplate;

/**
 * <h4>{@link RPCMessageSender}</h4>
 * <p>功能描述: RPC消息发送器
 */
public enum RPCMessageSender implements IRpcMessageSender {

    INST;

    private static final Log log = LogFactory.get();

    @Override
    public RPCMessageResponse sendMsg(RabbitTemplate template, CmdMessage message) {
        //小于0的RPC超时时间,全部使用默认超时时间
        if (message.getRpcTimeOut() >= 0) {
            template.setReplyTimeout(message.getRpcTimeOut());
            template.setReceiveTimeout(message.getRpcTimeOut());
        } else {
            template.setReplyTimeout(Cnst.DEFAULT_RPC_TIMEOUT);
            template.setReceiveTimeout(Cnst.DEFAULT_RPC_TIMEOUT);
        }

        log.debug("{}发送RPC指令", message.getBaseInfo());
        // No queue name is passed, so the request goes to the template's configured exchange and
        // routing key.
        Object response = template.convertSendAndReceive(
                JSON.toJSONString(message, SerializerFeature.WriteClassName));
        if (response == null) {
            log.info("RPC调用返回null，可能是超时！");
            return new RPCMessageResponse("调用超时",
                    new Exception("调用超时!"));
        } else if (response instanceof String) {
            return JSON.parseObject(response.toString(), RPCMessageResponse.class);
        } else {
            log.error("RPC调用返回的对象不是系统要求的RPCMessageResponse，而是{}。", response.getClass().getName());
            RPCMessageResponse wrapper = new RPCMessageResponse("接口错误");
            if (response instanceof Serializable) {
                wrapper.setData((Serializable) response);
            } else {
                wrapper.setData(response.toString());
            }
            wrapper.setException(new Exception("远程通讯协议错误"));
            return wrapper;
        }
    }
}
