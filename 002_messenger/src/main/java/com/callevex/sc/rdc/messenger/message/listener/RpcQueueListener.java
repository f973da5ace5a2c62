/*
 * Serves RPC requests by parsing the JSON command, running the matching handler's onRPCMessage and
 * returning the RPCMessageResponse as a JSON string with class names, which RPCMessageSender
 * parses back. A missing handler, a parse error and a handler exception each become a failure
 * response instead of propagating.
 */
package com.callevex.sc.rdc.messenger.message.listener;

import cn.hutool.core.util.StrUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.callevex.sc.rdc.messenger.Messenger;
import com.callevex.sc.rdc.messenger.message.CmdMessage;
import com.callevex.sc.rdc.messenger.message.handler.AbstractMessageHandler;
import com.callevex.sc.rdc.messenger.model.RPCMessageResponse;

/**
 * <h4>{@link RpcQueueListener}</h4>
 * <p>RPC消息监听
 */
public class RpcQueueListener {

    private static final Log log = LogFactory.get();

    /**
     * 接收RPC消息，交由对应的消息处理类处理，并返回序列化后的处理结果
     *
     * @param jsonmessage 消息
     */
    public Object handleMessage(String jsonmessage) {
        RPCMessageResponse response = null;
        try {
            CmdMessage msg = JSON.parseObject(jsonmessage, CmdMessage.class);
            // 1.消息通知处理
            AbstractMessageHandler handler = Messenger.INST.getMessageHandler(msg.getCommand());
            if (handler != null) {
                log.debug("{}消息交由{}处理!", msg.getBaseInfo(), handler.getClass().getSimpleName());
                response = handler.onRPCMessage(msg);
                // If onRPCMessage returns null, this call throws and the catch below builds a
                // failure response.
                Exception exception = response.getException();
                if (exception != null) {
                    String className = exception.getClass().getName();
                    //非从JDK自带包中抛出的异常，可能属于业务异常，需要包装一层，避免bean找不到的问题
                    if (!(className.startsWith("java.") || className.startsWith("javax."))) {
                        final Exception wrapException = new RuntimeException("远程执行异常：" + StrUtil.emptyToDefault(exception.getMessage(), "未知异常"));
                        wrapException.setStackTrace(exception.getStackTrace());
                        response.setException(wrapException);
                    }
                }
            } else {
                log.error("{}消息未找到处理类默认返回为null!", msg.getBaseInfo());
                response = new RPCMessageResponse("远程执行失败！", new RuntimeException("未能找到消息" + msg.getCommand() + "的处理器。请确认远程节点软件版本是否与管理中心匹配！"));
            }
        } catch (final Exception e) {
            log.error(e, "{}RPC消息处理出错");
            response = new RPCMessageResponse("远程执行失败！", e);
        }
        return JSON.toJSONString(response, SerializerFeature.WriteClassName);
    }

}
