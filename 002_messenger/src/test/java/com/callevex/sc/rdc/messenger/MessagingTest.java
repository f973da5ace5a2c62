/*
 * Registers an ECHO message handler, an empty handler under the built-in reply command, and an
 * UPPER RPC handler supplied through a component. It then checks registration, delivery with
 * reply, duplicate suppression, marking of unknown commands and RPC results.
 */
package com.callevex.sc.rdc.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.callevex.sc.rdc.messenger.message.CmdMessage;
import com.callevex.sc.rdc.messenger.message.CmdMessageHandlerDef;
import com.callevex.sc.rdc.messenger.message.DefaultCMD;
import com.callevex.sc.rdc.messenger.message.MessageType;
import com.callevex.sc.rdc.messenger.message.handler.AbstractMessageHandler;
import com.callevex.sc.rdc.messenger.message.handler.MsgReplyHandler;
import com.callevex.sc.rdc.messenger.model.MessageTrace;
import com.callevex.sc.rdc.messenger.model.MessengerNode;
import com.callevex.sc.rdc.messenger.model.RPCMessageResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;

/**
 * One started node that sends to itself, and to a peer node whose queue the test reads.
 */
public class MessagingTest {

    private static final MessengerNode SELF = TestNodes.node("TEST_MSG");
    private static final MessengerNode PEER = TestNodes.node("TEST_MSG_PEER");
    /**
     * Collects every message the ECHO handler gets; tests poll it, and a duplicate must leave it
     * empty.
     */
    private static final BlockingQueue<CmdMessage> RECEIVED = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void start() throws Exception {
        MessengerSetting setting = new MessengerSetting(SELF);
        setting.setBaseDir(TestNodes.baseDir());
        setting.addMessageHandler("ECHO", MessageType.MSG, new AbstractMessageHandler() {
            @Override
            public boolean onMessageReceived(CmdMessage message) {
                // add returns true, so the handler reports success.
                return RECEIVED.add(message);
            }
        });
        setting.addMessageHandler(DefaultCMD.MSG_REPLAY.name(), MessageType.MSG, new AbstractMessageHandler() {
        });
        // The component supplies handler definitions as a list, so UPPER is registered without
        // addMessageHandler.
        setting.addComponent(() -> Collections.singletonList(new CmdMessageHandlerDef("UPPER", MessageType.RPC,
                new AbstractMessageHandler() {
                    @Override
                    public RPCMessageResponse onRPCMessage(CmdMessage message) {
                        if (message.getBody() == null) {
                            // Thrown so that the RPC test can check a handler exception comes back
                            // inside the response.
                            throw new IllegalStateException("no body");
                        }
                        RPCMessageResponse response = new RPCMessageResponse("ok");
                        // Upper-cases the body's text: "abc" gives ["ABC"].
                        response.setData(new ArrayList<>(Collections.singletonList(message.getBody().toString().toUpperCase())));
                        return response;
                    }
                })));
        Messenger.INST.init(setting).start();
    }

    @AfterClass
    public static void stop() {
        Messenger.INST.shutdown();
    }

    private static CmdMessage message(MessengerNode sender, String id, String command) {
        // Builds a message whose trace starts at the sender and names SELF third. With PEER as
        // sender, the reply goes to the peer's MSG queue, as the delivery test shows.
        return new CmdMessage(new MessageTrace(sender, sender, SELF), id, command);
    }

    @Test
    public void handlersAreRegisteredAndBuiltInsKept() {
        assertEquals(MessageType.MSG, Messenger.INST.getMessageType("ECHO"));
        assertEquals(MessageType.RPC, Messenger.INST.getMessageType("UPPER"));
        // The empty MSG_REPLAY handler registered in start did not replace the built-in one.
        assertTrue(Messenger.INST.getMessageHandler(DefaultCMD.MSG_REPLAY.name()) instanceof MsgReplyHandler);
    }

    @Test
    public void messageReachesTheHandlerOnceAndIsAnswered() throws Exception {
        CachingConnectionFactory peerConnection = new CachingConnectionFactory();
        peerConnection.setAddresses(PEER.getAddress());
        peerConnection.setUsername(PEER.getUsername());
        peerConnection.setPassword(PEER.getPassword());
        peerConnection.setVirtualHost(PEER.getVirtualHost());
        String peerMsgQueue = "queue." + PEER.getNodeid() + ".MSG";
        // Declares and purges the peer's MSG queue so the receive below gets this test's reply and
        // not a leftover.
        new RabbitAdmin(peerConnection).declareQueue(new Queue(peerMsgQueue));
        new RabbitAdmin(peerConnection).purgeQueue(peerMsgQueue, false);
        RabbitTemplate peerQueue = new RabbitTemplate(peerConnection);
        CmdMessage msg = message(PEER, "msg-" + System.nanoTime(), "ECHO");
        msg.setBody(new ArrayList<>(Collections.singletonList("hello")));
        Messenger.INST.sendMsg(msg);

        CmdMessage received = TestNodes.poll(RECEIVED);
        assertEquals(msg.getMessageId(), received.getMessageId());
        assertEquals(Collections.singletonList("hello"), received.getBody());
        // Waits up to 10 s for the reply the node sends to the peer.
        Message reply = peerQueue.receive(peerMsgQueue, 10000);
        assertNotNull(reply);
        CmdMessage replyMsg = JSON.parseObject(reply.getBody(), CmdMessage.class);
        assertEquals(DefaultCMD.MSG_REPLAY.name(), replyMsg.getCommand());
        // The reply's group ID is the ID of the message it answers.
        assertEquals(msg.getMessageId(), replyMsg.getGroupMessageId());
        assertEquals("SUCCESS", TestNodes.awaitStatus("RECEIVE_MESSAGE", msg.getMessageId(), "SUCCESS"));

        // Sending the same ID again still yields a reply, yet the handler is not called a second
        // time, so RECEIVED stays empty.
        Messenger.INST.sendMsg(msg);
        assertNotNull(peerQueue.receive(peerMsgQueue, 10000));
        assertTrue(RECEIVED.isEmpty());
    }

    @Test
    public void unregisteredCommandIsMarkedUndeal() throws Exception {
        CmdMessage msg = message(SELF, "undeal-" + System.nanoTime(), "NOBODY");
        Messenger.INST.sendMsg(msg);
        // A command with no handler ends as UNDEAL on the sending record.
        assertEquals("UNDEAL", TestNodes.status("SEND_MESSAGE", msg.getMessageId()));
    }

    @Test
    public void rpcReturnsTheHandlersResponseOrAnException() {
        CmdMessage msg = message(SELF, "rpc-" + System.nanoTime(), "UPPER");
        msg.setBody("abc");
        // "abc" goes in, and the handler's message "ok" and data ["ABC"] come back with no
        // exception.
        RPCMessageResponse response = Messenger.INST.sendRPCMsg(msg);
        assertEquals("ok", response.getMessage());
        assertEquals(Collections.singletonList("ABC"), response.getData());
        assertNull(response.getException());

        msg.setBody(null);
        response = Messenger.INST.sendRPCMsg(msg);
        // A null body makes the handler throw; its message "no body" arrives inside the response
        // instead of being thrown here.
        assertEquals("no body", response.getException().getMessage());

        response = Messenger.INST.sendRPCMsg(message(SELF, "rpc-" + System.nanoTime(), "NOBODY"));
        // An unknown RPC command is answered with an exception that names the command.
        assertTrue(response.getException().getMessage().contains("NOBODY"));
    }
}
