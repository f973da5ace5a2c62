/*
 * Mutable settings for reaching the central RabbitMQ broker: a host:port address, user name,
 * password and virtual host. Each field starts with a built-in default, so only the values that
 * differ need to be set through the setters.
 */
package com.callevex.sc.rdc.messenger.model;

/**
 * <p>{@link MessengerProperty}</p>
 * <p>通信中心连接参数封装</p>
 */
public class MessengerProperty {

    //通信中心RabbitMQ地址
    private String centerAddress = "192.168.32.38:5672";
    //通信中心RabbitMQ用户名
    private String centerUserName = "admin";
    //通信中心RabbitMQ密码
    private String centerPassword = "admin";
    //通信中心RabbitMQ虚拟主机
    private String centerVirtualHost = "/";

    public String getCenterAddress() {
        return centerAddress;
    }

    public void setCenterAddress(String centerAddress) {
        this.centerAddress = centerAddress;
    }

    public String getCenterUserName() {
        return centerUserName;
    }

    public void setCenterUserName(String centerUserName) {
        this.centerUserName = centerUserName;
    }

    public String getCenterPassword() {
        return centerPassword;
    }

    public void setCenterPassword(String centerPassword) {
        this.centerPassword = centerPassword;
    }

    public String getCenterVirtualHost() {
        return centerVirtualHost;
    }

    public void setCenterVirtualHost(String centerVirtualHost) {
        this.centerVirtualHost = centerVirtualHost;
    }
}
