package com.callevex.sc.rdc.messenger.interfaces;

import com.callevex.sc.rdc.messenger.message.CmdMessageHandlerDef;

import java.util.List;

/**
 *  约定器具有的组件方法
 */
public interface IMessengerComponent {
    /**
     * 登记命令处理器
     */
    List<CmdMessageHandlerDef> getCmdHandler();
}
