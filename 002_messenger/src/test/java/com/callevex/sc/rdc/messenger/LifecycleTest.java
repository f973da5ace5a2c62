/*
 * Runs a node through start before init, then init from MQNode settings, start, and repeated
 * shutdown. Along the way it checks the directories, the store file, the queue consumers and the
 * RPC result.
 */
package com.callevex.sc.rdc.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.callevex.sc.rdc.messenger.message.CmdMessage;
import com.callevex.sc.rdc.messenger.model.MessageTrace;
import com.callevex.sc.rdc.messenger.model.MessengerNode;
import com.callevex.sc.rdc.sdk.config.MQNode;

import java.io.File;
import java.util.Properties;

import org.junit.Test;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;

public class LifecycleTest {

    @Test
    public void nodeStartsFromMQNodeSettingAndStops() throws Exception {
        MessengerNode self = TestNodes.node("TEST_LIFE");
        MessengerNode center = TestNodes.node("TEST_LIFE_CENTER");
        String baseDir = TestNodes.baseDir();
        CmdMessage rpc = new CmdMessage(new MessageTrace(self, self, self), "life", "ANY");

        // Starting before this setting is given must not create the new base dir, and RPC then
        // returns null.
        Messenger.INST.start();
        assertNull(Messenger.INST.sendRPCMsg(rpc));
        assertFalse(new File(baseDir).exists());

        // The first argument is the node itself and the second the center, as the two asserts
        // below show.
        MessengerSetting setting = new MessengerSetting(mqNode(self), mqNode(center));
        setting.setBaseDir(baseDir);
        Messenger.INST.init(setting).start();
        assertEquals(center.toString(), Messenger.INST.getCenterNode().toString());
        assertEquals(self.toString(), Messenger.INST.getConnectNode().toString());
        assertEquals(self.getPassword(), Messenger.INST.getConnectNode().getPassword());
        for (String dir : new String[]{"receive", "send", "receive/tmp", "send/tmp"}) {
            assertTrue(dir, new File(baseDir, dir).isDirectory());
        }
        // The store file is named after the node ID and placed under h2/.
        assertTrue(new File(baseDir, "h2/messenger-TEST_LIFE.mv.db").isFile());
        // A separate connection to the node's broker lets the test read queue properties on its
        // own; it is destroyed at the end.
        CachingConnectionFactory connection = TestNodes.connection(self);
        RabbitAdmin admin = new RabbitAdmin(connection);
        for (String type : new String[]{"FILE", "MSG", "RPC"}) {
            Properties queue = admin.getQueueProperties("queue.TEST_LIFE." + type);
            // Each of the three queue.<nodeid>.<type> queues must have a consumer while the node
            // runs.
            assertTrue(type, (Integer) queue.get(RabbitAdmin.QUEUE_CONSUMER_COUNT) > 0);
        }

        // Shutdown returns true and leaves every queue without a consumer. RPC then returns null
        // again, and a second shutdown still returns true.
        assertTrue(Messenger.INST.shutdown());
        for (String type : new String[]{"FILE", "MSG", "RPC"}) {
            assertEquals(0, admin.getQueueProperties("queue.TEST_LIFE." + type).get(RabbitAdmin.QUEUE_CONSUMER_COUNT));
        }
        assertNull(Messenger.INST.sendRPCMsg(rpc));
        assertTrue(Messenger.INST.shutdown());
        connection.destroy();
    }

    /**
     * Copies each connection field of a MessengerNode into an MQNode.
     */
    private static MQNode mqNode(MessengerNode node) {
        MQNode mq = new MQNode();
        mq.setNodeid(node.getNodeid());
        mq.setNodename(node.getNodename());
        mq.setAddress(node.getAddress());
        mq.setUsername(node.getUsername());
        mq.setPassword(node.getPassword());
        mq.setVirtualHost(node.getVirtualHost());
        return mq;
    }
}
