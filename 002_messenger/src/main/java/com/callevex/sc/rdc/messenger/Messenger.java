/*
 * Runs one process-wide RabbitMQ messenger. init() copies a MessengerSetting into the singleton
 * and merges command handlers into a static command table. start() then opens the local store,
 * reloads unfinished received files, connects to this node's broker, schedules periodic tasks and
 * listens on the node's FILE, MSG and RPC queues. sendMsg() and sendRPCMsg() look up each
 * command's MessageType in that table, fill in the receiver's queue name and send through a
 * RabbitTemplate that is cached per receiver node and per kind. A volatile status field orders the
 * lifecycle: sending works only while STARTED, and shutdown() stops listeners, connections, thread
 * pools and the store in that order.
 */
package com.callevex.sc.rdc.messenger;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.callevex.sc.rdc.messenger.exception.MessengerException;
import com.callevex.sc.rdc.messenger.helper.Cnst;
import com.callevex.sc.rdc.messenger.helper.DirHelper;
import com.callevex.sc.rdc.messenger.helper.FileWriterHelper;
import com.callevex.sc.rdc.messenger.interfaces.IMessengerComponent;
import com.callevex.sc.rdc.messenger.message.CmdMessage;
import com.callevex.sc.rdc.messenger.message.CmdMessageHandlerDef;
import com.callevex.sc.rdc.messenger.message.DefaultCMD;
import com.callevex.sc.rdc.messenger.message.MessageType;
import com.callevex.sc.rdc.messenger.message.MsgStatus;
import com.callevex.sc.rdc.messenger.message.handler.AbstractMessageHandler;
import com.callevex.sc.rdc.messenger.message.handler.FileBlockHandler;
import com.callevex.sc.rdc.messenger.message.handler.FileBlockResendHandler;
import com.callevex.sc.rdc.messenger.message.handler.FileCompleteHandler;
import com.callevex.sc.rdc.messenger.message.handler.FileFailedHandler;
import com.callevex.sc.rdc.messenger.message.handler.FileHeaderHandler;
import com.callevex.sc.rdc.messenger.message.handler.FileHeaderReadyHandler;
import com.callevex.sc.rdc.messenger.message.handler.FileResendHandler;
import com.callevex.sc.rdc.messenger.message.handler.MsgReplyHandler;
import com.callevex.sc.rdc.messenger.message.listener.FileQueueListener;
import com.callevex.sc.rdc.messenger.message.listener.MsgQueueListener;
import com.callevex.sc.rdc.messenger.message.listener.RpcQueueListener;
import com.callevex.sc.rdc.messenger.model.MessengerNode;
import com.callevex.sc.rdc.messenger.model.RPCMessageResponse;
import com.callevex.sc.rdc.messenger.sender.DefaultMessageSender;
import com.callevex.sc.rdc.messenger.sender.FileMessageSender;
import com.callevex.sc.rdc.messenger.sender.IMessageSender;
import com.callevex.sc.rdc.messenger.sender.IRpcMessageSender;
import com.callevex.sc.rdc.messenger.sender.MsgMessageSender;
import com.callevex.sc.rdc.messenger.sender.RPCMessageSender;
import com.callevex.sc.rdc.messenger.store.DBStoreServer;
import com.callevex.sc.rdc.messenger.store.entity.DbReceiveMessage;
import com.callevex.sc.rdc.messenger.thread.ThreadExecutor;
import com.callevex.sc.rdc.messenger.timertask.FileCleanTask;
import com.callevex.sc.rdc.messenger.timertask.FileReRequestTask;
import com.callevex.sc.rdc.messenger.timertask.MsgCleanTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.connection.ConnectionNameStrategy;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;
import org.springframework.amqp.rabbit.listener.adapter.MessageListenerAdapter;
import org.springframework.util.ObjectUtils;

/**
 * Enum singleton: INST is the only instance, so the static maps and the instance fields together
 * hold one shared messenger state per class loader.
 */
public enum Messenger {
    INST;

    private static final Log log = LogFactory.get();
    /**
     * volatile so that a status change made by start() or shutdown() is seen by threads calling
     * sendMsg() or sendRPCMsg(), including a change made from the shutdown-hook thread.
     */
    private volatile MessengerStatus status = MessengerStatus.NOT_INIT;
    /**
     * One connection factory per node id, created on first use by buildConnectionFactory.
     * shutdown() destroys each factory in this map.
     */
    private static Map<String, CachingConnectionFactory> connectMap = new ConcurrentHashMap<>();
    /**
     * Keyed by node id + "." + the RPC or AMQP template constant. Templates are built only under
     * the synchronized getTemplate, so each node id has at most two: one RPC and one plain.
     */
    private static Map<String, RabbitTemplate> templateMap = new ConcurrentHashMap<>();
    /**
     * Containers in the order registerListener started them. shutdown() stops them, then polls
     * them until none is running.
     */
    private static List<SimpleMessageListenerContainer> selflistener = new ArrayList<>();
    /**
     * Command name to handler definition. The static block fills it with the defaults first, then
     * init() adds more. Because init() skips keys that already exist, a default command can never
     * be replaced by a setting or a component.
     */
    private static Map<String, CmdMessageHandlerDef> CMDMap = new HashMap<>();
    private int retryCount;
    private MessengerNode connectNode;
    private MessengerNode centerNode;
    private String dbUserName;
    private String dbPassword;
    /**
     * Starts at Cnst.DEFAULT_FILE_SAVE_DAYS, but init() overwrites it with the setting's value,
     * and setFileMaxSaveDays can change it later.
     */
    private int fileMaxSaveDays = Cnst.DEFAULT_FILE_SAVE_DAYS;
    private String baseDir;
    private boolean msgIdempotent;

    static {
        // Runs when the enum class initializes, after CMDMap is created, so the eight default file
        // and reply commands are registered before any init() call can add custom ones.
        log.debug("加载默认指令集");
        registerDefaultCMDMessageHandler(DefaultCMD.FILE_HEADER, new FileHeaderHandler());
        registerDefaultCMDMessageHandler(DefaultCMD.FILE_HEADER_READY, new FileHeaderReadyHandler());
        registerDefaultCMDMessageHandler(DefaultCMD.FILE_BLOCK, new FileBlockHandler());
        registerDefaultCMDMessageHandler(DefaultCMD.FILE_COMPLETE, new FileCompleteHandler());
        registerDefaultCMDMessageHandler(DefaultCMD.FILE_RESEND, new FileResendHandler());
        registerDefaultCMDMessageHandler(DefaultCMD.FILE_BLOCK_RESEND, new FileBlockResendHandler());
        registerDefaultCMDMessageHandler(DefaultCMD.FILE_FAILED, new FileFailedHandler());
        registerDefaultCMDMessageHandler(DefaultCMD.MSG_REPLAY, new MsgReplyHandler());
        log.debug("指令集加载完成");
    }

    /**
     * Changes the default time zone of the whole JVM, not only of this messenger, so any later
     * date handling in the process that relies on the default zone uses GMT+8.
     */
    private void loadProperties() {
        //设置默认时间区
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
    }

    /**
     * Keys the definition by the enum constant's name and takes the MessageType that the
     * DefaultCMD constant declares.
     */
    private static void registerDefaultCMDMessageHandler(DefaultCMD cmd,
                                                         AbstractMessageHandler messageHandler) {
        CmdMessageHandlerDef cmdbean = new CmdMessageHandlerDef(cmd.name(),
                cmd.getMessageType(), messageHandler);
        CMDMap.put(cmd.name(), cmdbean);
    }

    /**
     * Returns null for an unregistered command after logging it. sendMsg treats null as "no
     * sender", and fillCMDMessageQueueNameAndMessageType passes the null on to Cnst.buildQueueName
     * and to the message.
     */
    public MessageType getMessageType(String command) {
        CmdMessageHandlerDef cmdbean = CMDMap.get(command);
        if (cmdbean == null) {
            log.error("{}指令未注册", command);
            return null;
        }
        return cmdbean.getMessageType();
    }

    /**
     * Same lookup as getMessageType, but yields the handler. Returns null for unknown commands, so
     * callers must check the result.
     */
    public AbstractMessageHandler getMessageHandler(String command) {
        CmdMessageHandlerDef cmdbean = CMDMap.get(command);
        if (cmdbean == null) {
            log.error("{}指令未注册", command);
            return null;
        }
        return cmdbean.getMessageHandler();
    }

    /**
     * Sets status to INITED from any prior status. start() proceeds only from INITED or from a
     * status its switch does not name, such as STOPPED.
     */
    public Messenger init(MessengerSetting setting) {
        msgIdempotent = setting.isMsgIdempotent();
        log.info("使用消息幂等功能：{}", (msgIdempotent ? "是" : "否"));
        connectNode = setting.getMessengerNode();
        centerNode = setting.getCenterNode();
        baseDir = setting.getBaseDir();
        retryCount = setting.getRetryCount();
        // Null database credentials become empty strings before initStore() hands them to
        // DBStoreServer.init.
        dbUserName = setting.getDbUserName() == null ? "" : setting.getDbUserName();
        dbPassword = setting.getDbPassword() == null ? "" : setting.getDbPassword();
        fileMaxSaveDays = setting.getFileMaxSaveDays();
        // Setting-level handlers are merged before component handlers. If a setting and a
        // component register the same command, the setting's definition stays and the later one is
        // logged and dropped.
        Iterator<Entry<String, CmdMessageHandlerDef>> it1 = setting.getAllMessageHandler()
                .entrySet().iterator();
        while (it1.hasNext()) {
            Entry<String, CmdMessageHandlerDef> entry = it1.next();
            if (CMDMap.containsKey(entry.getKey())) {
                log.warn("{}指令已经存在", entry.getKey());
                continue;
            }
            CMDMap.put(entry.getKey(), entry.getValue());
        }
        // Components are read in list order. A component whose getCmdHandler() returns null or an
        // empty list adds nothing, because CollUtil.isNotEmpty is false for both.
        Iterator<IMessengerComponent> it = setting.getComponentList().iterator();
        while (it.hasNext()) {
            IMessengerComponent component = it.next();
            List<CmdMessageHandlerDef> deflist = component.getCmdHandler();
            if (CollUtil.isNotEmpty(deflist)) {
                Iterator<CmdMessageHandlerDef> itdefine = deflist.iterator();
                while (itdefine.hasNext()) {
                    CmdMessageHandlerDef def = itdefine.next();
                    if (CMDMap.containsKey(def.getCommand())) {
                        log.warn("{}指令已经存在", def.getCommand());
                        continue;
                    }
                    log.debug("{}注册指令[{}]-[{}]-[{}]", component.getClass().getSimpleName(),
                            def.getMessageType().name(), def.getCommand(), def.getMessageHandler());
                    CMDMap.put(def.getCommand(), def);
                }
            }
        }
        log.info("初始化存储目录：{}", baseDir);
        // The storage directory is prepared during init(), before start(), from the baseDir copied
        // above.
        DirHelper.INST.init(baseDir);
        status = MessengerStatus.INITED;
        return this;
    }

    /**
     * When the status is not INITED and not an unnamed case, start() logs and returns without
     * throwing. Only failures after that check raise MessengerException.
     */
    public void start() throws MessengerException {
        switch (status) {
            case NOT_INIT:
                log.error("还未初始化,请使用init()方法进行初始化");
                return;
            case INITED:
                break;
            case STARTING:
                log.error("Messenger正在启动中,不能执行start操作");
                return;
            case STARTED:
                log.info("Messenger服务正在运行,请直接使用");
                return;
            case STOPPING:
                log.error("Messenger正在停止中,不能执行start操作");
                return;
            default:
                break;
        }
        log.info("Messenger...启动中...");
        status = MessengerStatus.STARTING;
        // Adds this package prefix to fastjson's global accept list. This affects every JSON parse
        // in the process that uses the global ParserConfig.
        ParserConfig.getGlobalInstance().addAccept("com.callevex.");
        try {
            log.debug("加载基础配置信息");
            loadProperties();
            log.debug("初始化本地数据库相关资源");
            // The store must be open before loadReceiveFiles, which reads unfinished file messages
            // from it.
            initStore();
            // 加载未完成的文件
            loadReceiveFiles();
            log.debug("初始化连接");
            // Builds and caches this node's connection factory and declares its queues.
            // declareQueues retries until it succeeds or the thread is interrupted, so start() can
            // block here while the broker is unreachable.
            getConnectionFactory(connectNode);
            log.debug("初始化定时任务");
            initTimerTask();
            // Status becomes STARTED before the listeners start. If registerListener throws, the
            // catch below calls shutdown() from STARTED, which that method does not refuse.
            status = MessengerStatus.STARTED;
            log.debug("创建自身MQ队列监听");
            registerListener(connectNode);
            // Reached only after every earlier step succeeded. Each start() that gets this far
            // registers one more JVM shutdown hook.
            addShutdownHook();
            log.info("Messenger...启动完成.");
        } catch (Exception e) {
            // Any failure stops what was started, as shutdown() does, and leaves the status
            // STOPPED, which start() accepts again.
            shutdown();
            status = MessengerStatus.STOPPED;
            log.error(e, "Messenger...启动失败,服务已停止.");
            throw new MessengerException("Messenger...启动失败,服务已停止.", e);
        }
    }

    /**
     * Hands each stored CmdMessage that the store reports as incomplete to
     * FileWriterHelper.addFileWriter. An IOException from it propagates and makes start() fail.
     */
    private void loadReceiveFiles() throws IOException {
        log.debug("加载未完成的文件列表");
        List<DbReceiveMessage> list = DBStoreServer.INST.getNotCompleteFileMessage();
        log.debug("未完成文件数量:{}", list.size());
        Iterator<DbReceiveMessage> it = list.iterator();
        while (it.hasNext()) {
            DbReceiveMessage rmsg = it.next();
            FileWriterHelper.INST.addFileWriter(rmsg.getCmdMessage());
        }
    }

    /**
     * Starts three containers on this node's FILE, MSG and RPC queues. Each one is added to
     * selflistener only after it started. If a later one fails, the earlier ones stay running and
     * listed until start() shuts them down.
     */
    private void registerListener(MessengerNode node) throws MessengerException {
        // Returns the factory that start() already cached for this node id, so no second
        // connection or queue declaration happens here.
        CachingConnectionFactory connectFactory = getConnectionFactory(node);
        String filequeue = Cnst.buildQueueName(node, MessageType.FILE);
        String msgqueue = Cnst.buildQueueName(node, MessageType.MSG);
        String rpcqueue = Cnst.buildQueueName(node, MessageType.RPC);
        try {
            SimpleMessageListenerContainer filecontainer = new SimpleMessageListenerContainer(
                    connectFactory);
            filecontainer.setQueueNames(filequeue);
            filecontainer.setExposeListenerChannel(true);
            // FILE queue: 10 consumers, each holding up to 5 unacknowledged messages, so at most
            // 50 file messages are held at once.
            filecontainer.setPrefetchCount(5);
            filecontainer.setConcurrentConsumers(10);
            filecontainer.setMessageListener(new FileQueueListener());
            filecontainer.start();
            selflistener.add(filecontainer);

            SimpleMessageListenerContainer msgcontainer = new SimpleMessageListenerContainer(
                    connectFactory);
            msgcontainer.setQueueNames(msgqueue);
            msgcontainer.setExposeListenerChannel(true);
            // Only a node whose id equals LOG_CENTER, ignoring case, prefetches 20 per consumer on
            // MSG. Every other node prefetches 10. Both use 10 consumers.
            if ("LOG_CENTER".equalsIgnoreCase(node.getNodeid())) {
                msgcontainer.setPrefetchCount(20);
                msgcontainer.setConcurrentConsumers(10);
            } else {
                msgcontainer.setPrefetchCount(10);
                msgcontainer.setConcurrentConsumers(10);
            }
            msgcontainer.setMessageListener(new MsgQueueListener());
            msgcontainer.start();
            selflistener.add(msgcontainer);

            SimpleMessageListenerContainer rpccontainer = new SimpleMessageListenerContainer(
                    connectFactory);
            rpccontainer.setQueueNames(rpcqueue);
            rpccontainer.setExposeListenerChannel(true);
            // One consumer with a prefetch of one, so RPC requests on this node are taken one at a
            // time in queue order.
            rpccontainer.setPrefetchCount(1);
            rpccontainer.setConcurrentConsumers(1);
            // MessageListenerAdapter calls the delegate's handler method and publishes a non-null
            // return value to the request's reply-to address, which is how an RPC caller receives
            // its answer.
            rpccontainer.setMessageListener(new MessageListenerAdapter(new RpcQueueListener()));
            rpccontainer.start();
            selflistener.add(rpccontainer);
        } catch (Exception e) {
            log.error(e, "创建队列监听出错,{},相关信息:\r\n[{}],[{}],[{}],[{}]", e.getMessage(), filequeue,
                    msgqueue, rpcqueue);
            throw new MessengerException("创建队列监听出错", e);
        }

    }

    /**
     * Delays and periods are fixed literals: re-request starts after 5 minutes and repeats every
     * 30, message clean starts after 5 minutes and repeats every 60, and file clean starts after 1
     * hour and repeats every 8 hours.
     */
    private void initTimerTask() {
        log.debug("添加定时任务FileReRequestTask,延迟{},频率{},单位{}", 5,
                30, TimeUnit.MINUTES.name());
        ThreadExecutor.executeAtFixedRate(new FileReRequestTask(), 5L,
                30L, TimeUnit.MINUTES);
        log.debug("添加定时任务DBCleanTask,延迟{},频率{},单位{}", 5,
                60, TimeUnit.MINUTES.name());
        ThreadExecutor.executeAtFixedRate(new MsgCleanTask(), 5L,
                60L, TimeUnit.MINUTES);
        log.debug("添加定时任务FileCleanTask,延迟{},频率{},单位{}", 1,
                8, TimeUnit.HOURS.name());
        ThreadExecutor.executeAtFixedRate(new FileCleanTask(), 1L,
                8L, TimeUnit.HOURS);
    }

    private void initStore() throws MessengerException {
        // Passes the credentials prepared in init() together with this node's id.
        DBStoreServer.INST.init(dbUserName, dbPassword, connectNode.getNodeid());
    }

    /**
     * synchronized on INST, so two callers asking for a new node do not build two factories.
     * buildConnectionFactory puts the factory into connectMap before declareQueues calls back
     * here. The reentrant lock and the map hit then return that same factory instead of recursing.
     */
    private synchronized CachingConnectionFactory getConnectionFactory(MessengerNode node) {
        if (connectMap.containsKey(node.getNodeid())) {
            return connectMap.get(node.getNodeid());
        } else {
            return buildConnectionFactory(node);
        }
    }

    private CachingConnectionFactory buildConnectionFactory(MessengerNode node) {
        CachingConnectionFactory connectFactory = new CachingConnectionFactory();
        connectFactory.setBeanName(node.getNodeid());
        connectFactory.setAddresses(node.getAddress());
        connectFactory.setUsername(node.getUsername());
        connectFactory.setPassword(node.getPassword());
        connectFactory.setVirtualHost(node.getVirtualHost());
        // The connection name joins the node id and the factory's identity hash, e.g.
        // "[A]-1b6d3586" for node id A, so connections seen on the broker can be traced to a node.
        connectFactory.setConnectionNameStrategy(new ConnectionNameStrategy() {
            @Override
            public String obtainNewConnectionName(ConnectionFactory connectionFactory) {
                return "[" + node.getNodeid() + "]-" + ObjectUtils.getIdentityHexString(connectionFactory);
            }
        });
        // Confirms and returns must be enabled on the factory for the confirm and return callbacks
        // set in buildTemplate to fire.
        connectFactory.setPublisherConfirms(true);
        connectFactory.setPublisherReturns(true);
        connectFactory.setChannelCacheSize(100);
        log.debug("创建MQ连接工厂:[{}][{}]", node.getNodeid(), node.getAddress());
        connectMap.put(node.getNodeid(), connectFactory);
        declareQueues(node);
        return connectFactory;
    }

    private void declareQueues(MessengerNode node) {
        CachingConnectionFactory connectFactory = getConnectionFactory(node);
        RabbitAdmin admin = new RabbitAdmin(connectFactory);
        Queue filequeue = new Queue(Cnst.buildQueueName(node, MessageType.FILE));
        Queue msgqueue = new Queue(Cnst.buildQueueName(node, MessageType.MSG));
        Map<String, Object> args = new HashMap<String, Object>();
        // Only the RPC queue gets an x-message-ttl argument, so RPC requests left unconsumed for
        // Cnst.DEFAULT_RPC_QUEUE_TIMEOUT milliseconds are dropped by the broker. FILE and MSG use
        // Queue's defaults.
        args.put("x-message-ttl", Cnst.DEFAULT_RPC_QUEUE_TIMEOUT);
        String rpcQueueName = Cnst.buildQueueName(node, MessageType.RPC);
        Queue rpcqueue = new Queue(rpcQueueName, true, false, false, args);
        log.debug("创建节点队列列表:{}", node.toString());
        //一直尝试，直到声明成功或线程被中断
        boolean declareSuccess = false;
        // A failure anywhere in the loop retries all three declarations after
        // Cnst.CONNECT_ERROR_RETRY_DELAY milliseconds. Declaring a queue again with the same
        // arguments is accepted by the broker.
        while (!declareSuccess) {
            try {
                admin.declareQueue(msgqueue);
                admin.declareQueue(filequeue);
                admin.declareQueue(rpcqueue);
                declareSuccess = true;
            } catch (Exception e) {
                log.error("节点队列声明出错:{},[{}s]后重试...", e.getMessage(),
                        Cnst.CONNECT_ERROR_RETRY_DELAY / 1000L);
                try {
                    Thread.sleep(Cnst.CONNECT_ERROR_RETRY_DELAY);
                } catch (InterruptedException e1) {
                    log.error(e1);
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }

    //创建用于发送的模板
    private RabbitTemplate buildTemplate(MessengerNode node, boolean isRpc) {
        // Same key format as getTemplate, so the template stored below is found there on the next
        // call for this node and kind.
        String templatekey = node.getNodeid() + "." + (isRpc ? Cnst.RPC_TEMPLATE : Cnst.AMQP_TEMPLATE);
        CachingConnectionFactory connectFactory = getConnectionFactory(node);
        RabbitTemplate template = new RabbitTemplate(connectFactory);
        template.setEncoding("UTF-8");
        // Mandatory makes the broker return a message that no queue accepts. For plain templates,
        // that triggers the return callback below.
        template.setMandatory(true);
        if (isRpc) {
            // RPC templates route by default to the receiver's RPC queue and use a temporary reply
            // queue for each request instead of a fixed reply queue.
            template.setRoutingKey(Cnst.buildQueueName(node, MessageType.RPC));
            template.setUseTemporaryReplyQueues(true);
        } else {
            // A returned message is parsed back from its JSON body into a CmdMessage so that its
            // stored send record can be marked ERROR.
            template.setReturnCallback((message, code, cause, exchange, routingKey) -> {
                CmdMessage returnedMsg = JSON.parseObject(message.getBody(), CmdMessage.class);
                DBStoreServer.INST.updateSendMsgStatus(returnedMsg, MsgStatus.ERROR);
                log.error("{}消息发送失败:[{}][{}]", returnedMsg.getBaseInfo(), routingKey, cause);
            });
            // Only a negative ack that carries correlation data marks a record, by correlation id.
            // Positive acks and uncorrelated nacks are ignored here.
            template.setConfirmCallback((correlationData, ack, cause) -> {
                if (!ack && correlationData != null) {
                    log.error("消息发送失败:[{}] [{}]更新状态为{},等待定时任务重发", correlationData.getId(), cause, MsgStatus.ERROR);
                    DBStoreServer.INST.updateSendMsgStatus(correlationData.getId(), MsgStatus.ERROR);
                }
            });
        }
        log.debug("创建RabbitTemplate:[{}]", templatekey);
        templateMap.put(templatekey, template);
        return template;
    }

    /**
     * synchronized like getConnectionFactory, so concurrent first sends to a new receiver share
     * one template.
     */
    private synchronized RabbitTemplate getTemplate(MessengerNode node, boolean isRpc) throws MessengerException {
        String templatekey = node.getNodeid() + "." + (isRpc ? Cnst.RPC_TEMPLATE : Cnst.AMQP_TEMPLATE);
        if (templateMap.containsKey(templatekey)) {
            return templateMap.get(templatekey);
        } else {
            return buildTemplate(node, isRpc);
        }
    }

    //messenger对外暴露的消息发送方法
    public void sendMsg(CmdMessage message) {
        // Outside STARTED the message is dropped after one log line, and nothing is written to the
        // store.
        if (status != MessengerStatus.STARTED) {
            log.error("Messenger服务当前状态不可用{}", status.name());
            return;
        }
        fillCMDMessageQueueNameAndMessageType(message);
        IMessageSender sender = null;
        MessageType messageType = getMessageType(message.getCommand());
        if (messageType != null) {
            // RPC commands are refused here. A type other than FILE, MSG or RPC falls through to
            // DefaultMessageSender.
            switch (messageType) {
                case FILE:
                    sender = FileMessageSender.INST;
                    break;
                case MSG:
                    sender = MsgMessageSender.INST;
                    break;
                case RPC:
                    log.error("sendMsg方法不支持发送RPC消息,请换用sendRPCMsg方法");
                    return;
                default:
                    sender = DefaultMessageSender.INST;
                    break;
            }
        } else {
            // An unknown command leaves sender null, so control reaches the UNDEAL branch at the
            // end.
            log.error("指令:{}未绑定MessageType", message.getCommand());
        }
        if (sender != null) {
            //发送的文件信息存入数据库
            if (messageType == MessageType.FILE && message.isStore()) {
                DBStoreServer.INST.saveSendMsg(message);
            }
            try {
                // The template is chosen by the receiver node, so the first send to a node also
                // creates its connection factory and declares its queues.
                RabbitTemplate template = getTemplate(message.getMessageTrace().getReceiver(), false);
                MsgStatus result = sender.sendMsg(template, message);
                // The status returned by the sender is recorded only for messages flagged to
                // store. A failed send of an unstored message is only logged.
                if (message.isStore()) {
                    log.debug("{}发送完成!,更新本地状态为:{}", message.getBaseInfo(), result.name());
                    DBStoreServer.INST.updateSendMsgStatus(message, result);
                }
            } catch (Exception e) {
                if (message.isStore()) {
                    log.error(e, "{}消息发送到MQ失败!,更新本地状态为:{}", message.getBaseInfo(),
                            MsgStatus.ERROR.toString());
                    DBStoreServer.INST.updateSendMsgStatus(message, MsgStatus.ERROR);
                } else {
                    log.error(e, "{}消息发送到MQ失败!", message.getBaseInfo());
                }
            }
        } else {
            log.warn("{}没有找到对应的发送处理类!请检查指令绑定信息,更新本地状态为:{}", message.getBaseInfo(),
                    MsgStatus.UNDEAL.toString());
            // UNDEAL is written whether or not isStore() is set.
            DBStoreServer.INST.updateSendMsgStatus(message, MsgStatus.UNDEAL);
        }
    }

    /**
     * Returns null when the messenger is not STARTED, but returns an RPCMessageResponse carrying
     * the exception when sending fails, so callers must handle both outcomes.
     */
    public RPCMessageResponse sendRPCMsg(CmdMessage message) {
        if (status != MessengerStatus.STARTED) {
            log.error("Messenger服务当前状态不可用{}", status.name());
            return null;
        }
        fillCMDMessageQueueNameAndMessageType(message);
        IRpcMessageSender rpcsender = RPCMessageSender.INST;
        log.debug("{}开始发送RPC信息", message.getBaseInfo());
        try {
            RabbitTemplate template = getTemplate(message.getMessageTrace().getReceiver(), true);
            return rpcsender.sendMsg(template, message);
        } catch (Exception e) {
            log.error(e, "{}发送RPC信息失败!", message.getBaseInfo());
            //出错也返回，由调用方处理错误
            return new RPCMessageResponse("远程调用失败！", e);
        }
    }

    //填充发送消息的输入信息
    CmdMessage fillCMDMessageQueueNameAndMessageType(CmdMessage message) {
        // Both send methods call this first, so the message carries the receiver's queue name for
        // its type before any sender sees it.
        MessageType messageType = getMessageType(message.getCommand());
        message.setQueueName(Cnst.buildQueueName(message.getMessageTrace().getReceiver(), messageType));
        message.setMessageType(messageType);
        return message;
    }

    //添加关闭钩子，没有手动关闭时会自动关闭
    private void addShutdownHook() {
        // The hook calls shutdown() at JVM exit. If the messenger is already STOPPED, shutdown()
        // only logs and returns true.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            log.info("程序退出,关闭服务");
            INST.shutdown();
        }));
    }

    /**
     * Proceeds from every status except STOPPING and STOPPED, including NOT_INIT and INITED.
     * Listeners are stopped before connections so that consumers stop before their connections are
     * destroyed.
     */
    public boolean shutdown() {
        switch (status) {
            case STOPPING:
                log.error("Messenger服务正在停止中,不可重复调用shutdown");
                return false;
            case STOPPED:
                log.info("Messenger服务已停止");
                return true;
            default:
                break;
        }
        log.info("关闭队列监听...开始");
        Iterator<SimpleMessageListenerContainer> it = selflistener.iterator();
        while (it.hasNext()) {
            SimpleMessageListenerContainer listenerContainer = it.next();
            listenerContainer.shutdown();
        }
        // Repeats full passes over selflistener until one pass finds no running container. An
        // empty list skips the loop.
        boolean listenerstopped = selflistener.isEmpty();
        while (!listenerstopped) {
            Iterator<SimpleMessageListenerContainer> checkit = selflistener.iterator();
            while (checkit.hasNext()) {
                SimpleMessageListenerContainer listenerContainer = checkit.next();
                if (listenerContainer.isRunning()) {
                    listenerstopped = false;
                    break;
                } else {
                    listenerstopped = true;
                }
            }
        }
        log.info("关闭队列监听...结束");
        log.info("关闭连接工厂...开始");
        // Destroying each cached factory closes its connections, both for this node and for any
        // receiver nodes used by sends.
        Iterator<CachingConnectionFactory> connectit = connectMap.values().iterator();
        while (connectit.hasNext()) {
            CachingConnectionFactory connectionFactory = connectit.next();
            connectionFactory.destroy();
        }
        log.info("关闭连接工厂...结束");
        log.info("关闭Messenger...开始");
        // From here on, a concurrent shutdown() call is refused until the thread pools and the
        // store are closed and STOPPED is set.
        status = MessengerStatus.STOPPING;
        log.info("关闭所有的线程池...开始");
        ThreadExecutor.shutdown();
        log.info("关闭所有的线程池...结束");
        log.info("关闭数据库连接...开始");
        DBStoreServer.INST.shutdown();
        log.info("关闭数据库连接...结束");
        status = MessengerStatus.STOPPED;
        log.info("关闭Messenger...结束");
        return true;
    }

    public MessengerNode getConnectNode() {
        return connectNode;
    }

    public MessengerNode getCenterNode() {
        return centerNode;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public String getBaseDir() {
        return baseDir;
    }

    public String getDbUserName() {
        return dbUserName;
    }

    public String getDbPassword() {
        return dbPassword;
    }

    public int getFileMaxSaveDays() {
        return fileMaxSaveDays;
    }

    /**
     * Replaces the value init() copied from the setting, and keeps effect until the next init().
     */
    public void setFileMaxSaveDays(int fileMaxSaveDays) {
        this.fileMaxSaveDays = fileMaxSaveDays;
    }

    public boolean isMsgIdempotent() {
        return msgIdempotent;
    }


}
