/*
 * A communication node that adds only a toString over MQNode, printing the node ID, name, address
 * and virtual host through the inherited getters.
 */
package com.callevex.sc.rdc.messenger.model;

import com.callevex.sc.rdc.sdk.config.MQNode;

/**
 * 通信节点信息
 */
public class MessengerNode extends MQNode {

    @Override
    public String toString() {
        return "MessengerNode{" +
                "nodeid='" + getNodeid() + '\'' +
                ", nodename='" + getNodename() + '\'' +
                ", address='" + getAddress() + '\'' +
                ", virtualHost='" + getVirtualHost() + '\'' +
                '}';
    }
}
