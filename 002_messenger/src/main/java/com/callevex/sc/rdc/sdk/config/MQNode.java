/*
 * Serializable bean that carries one node's RabbitMQ connection settings. MessengerSetting can be
 * built from two of these, the node itself and the center, as LifecycleTest shows.
 */
package com.callevex.sc.rdc.sdk.config;

import java.io.Serializable;

/**
 * MQ节点配置
 */
public class MQNode implements Serializable {

    /**
     * Node ID; the node's queues are named queue.<nodeid>.FILE, .MSG and .RPC.
     */
    private String nodeid;
    private String nodename;
    //RabbitMQ地址, 如 127.0.0.1:5672
    private String address;
    private String username;
    /**
     * Held as plain text and passed unchanged to the connect node, which LifecycleTest checks.
     */
    private String password;
    /**
     * RabbitMQ virtual host that the connection opens.
     */
    private String virtualHost;

    public String getNodeid() {
        return nodeid;
    }

    public void setNodeid(String nodeid) {
        this.nodeid = nodeid;
    }

    public String getNodename() {
        return nodename;
    }

    public void setNodename(String nodename) {
        this.nodename = nodename;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getVirtualHost() {
        return virtualHost;
    }

    public void setVirtualHost(String virtualHost) {
        this.virtualHost = virtualHost;
    }
}
