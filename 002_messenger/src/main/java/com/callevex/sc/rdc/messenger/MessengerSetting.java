/*
 * Holds the configuration of a messenger client: the local node and the message center node are
 * required, while storage directory, retry count, file retention and database credentials are
 * optional with defaults from Cnst. Message handlers are registered by command name and components
 * are collected in a list. Callers build one instance, add handlers and components, and read the
 * values back through the getters.
 */
package com.callevex.sc.rdc.messenger;

import com.callevex.sc.rdc.messenger.helper.Cnst;
import com.callevex.sc.rdc.messenger.interfaces.IMessengerComponent;
import com.callevex.sc.rdc.messenger.message.CmdMessageHandlerDef;
import com.callevex.sc.rdc.messenger.message.MessageType;
import com.callevex.sc.rdc.messenger.message.handler.AbstractMessageHandler;
import com.callevex.sc.rdc.messenger.model.MessengerNode;
import com.callevex.sc.rdc.sdk.config.MQNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessengerSetting {
////////////////////////////////////必要参数////////////////////////////////////////
	//本节点
	private MessengerNode messengerNode;
	//消息中心节点
	private MessengerNode centerNode;

	/**
	 * Keyed by command name; registering the same command again replaces the earlier handler
	 * definition.
	 */
	private Map<String,CmdMessageHandlerDef> handlerDefMap=new HashMap<>();
	private List<IMessengerComponent> componentList=new ArrayList<>();
//////////////////////////////////可选参数//////////////////////////////////////////
//应用文件存放的根目录,默认为"basedir",
	private String baseDir=Cnst.DEFAULT_BASEDIR;
	//发送失败重试的次数,默认为5
	private int retryCount=Cnst.DEFAULT_RETRY_COUNT;
	//文件最大保存天数,默认为10
	private int fileMaxSaveDays=Cnst.DEFAULT_FILE_SAVE_DAYS;
	//数据库用户名
	private String dbUserName;
	//数据库密码
	private String dbPassword;

	/**
	 * Enabled by default.
	 */
	private boolean msgIdempotent=true;




	/**
	 * 创建一个消息通道设置类
	 * @param messengerNode 本地记录此客户端的信息
	 * @param centerNode 记录消息中心的地址
	 */
	public MessengerSetting(MessengerNode messengerNode, MessengerNode centerNode){
		this.messengerNode=messengerNode;
		this.centerNode=centerNode;
	}


	/**
	 * 创建一个消息通道设置类
	 * @param messengerNode 本地记录此客户端的信息
	 */
	public MessengerSetting(MessengerNode messengerNode){
		// centerNode stays null here until setCenterNode is called.
		this.messengerNode=messengerNode;

	}

	/**
	 * 创建一个消息通道设置类
	 * @param messengerNode 本地记录此客户端的信息
	 * @param centerNode 记录消息中心的地址
	 */
	public MessengerSetting(MQNode messengerNode, MQNode centerNode){
		// Copies each field from the MQNode arguments into new MessengerNode objects, so the
		// settings hold their own node objects rather than the MQNode instances.
		MessengerNode selfNode=new MessengerNode();
		selfNode.setNodeid(messengerNode.getNodeid());
		selfNode.setNodename(messengerNode.getNodename());
		selfNode.setAddress(messengerNode.getAddress());
		selfNode.setUsername(messengerNode.getUsername());
		selfNode.setPassword(messengerNode.getPassword());
		selfNode.setVirtualHost(messengerNode.getVirtualHost());
		this.messengerNode=selfNode;

		MessengerNode logcenterNode=new MessengerNode();
		logcenterNode.setNodeid(centerNode.getNodeid());
		logcenterNode.setNodename(centerNode.getNodename());
		logcenterNode.setAddress(centerNode.getAddress());
		logcenterNode.setUsername(centerNode.getUsername());
		logcenterNode.setPassword(centerNode.getPassword());
		logcenterNode.setVirtualHost(centerNode.getVirtualHost());

		this.centerNode=logcenterNode;
	}

	public void addMessageHandler(String command,MessageType messageType,AbstractMessageHandler messageHandler){
		CmdMessageHandlerDef cmdbean=new CmdMessageHandlerDef(command,messageType,messageHandler);
		// A later call with the same command overwrites the earlier entry because the map key is
		// the command.
		handlerDefMap.put(command,cmdbean);
	}

	/**
	 * Returns the live map, so changes made by the caller affect these settings.
	 */
	public Map<String,CmdMessageHandlerDef> getAllMessageHandler(){
		return handlerDefMap;
	}

	public void addComponent(IMessengerComponent component){
		componentList.add(component);
	}
	public void setCenterNode(MessengerNode centerNode) {
		this.centerNode = centerNode;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public void setBaseDir(String baseDir) {
		this.baseDir = baseDir;
	}

	public String getBaseDir() {
		return baseDir;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public MessengerNode getCenterNode() {
		return centerNode;
	}

	public MessengerNode getMessengerNode() {
		return messengerNode;
	}

	public void setDbUserName(String dbUserName) {
		this.dbUserName = dbUserName;
	}

	public void setDbPassword(String dbPassword) {
		this.dbPassword = dbPassword;
	}

	public String getDbUserName() {
		return dbUserName;
	}

	public String getDbPassword() {
		return dbPassword;
	}

	public int getFileMaxSaveDays() {
		// Values below 1 fall back to the default, e.g. a setting of 0 or -3 reads back as 10.
		return (fileMaxSaveDays>=1?fileMaxSaveDays:Cnst.DEFAULT_FILE_SAVE_DAYS);
	}

	public void setFileMaxSaveDays(int fileMaxSaveDays) {
		this.fileMaxSaveDays = fileMaxSaveDays;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<IMessengerComponent> getComponentList() {
		return componentList;
	}

	public boolean isMsgIdempotent() {
		return msgIdempotent;
	}

	public void setMsgIdempotent(boolean msgIdempotent) {
		this.msgIdempotent = msgIdempotent;
	}
}
