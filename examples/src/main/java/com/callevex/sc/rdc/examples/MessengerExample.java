/*
 * Describes this node and the peer with the same broker settings and registers a handler for each
 * of three commands on a MessengerSetting, all before the setting is passed to init and start on
 * the shared Messenger.INST. After start, a plain message, an RPC call and, optionally, a file all
 * go out with one trace from this node to the peer. The RPC call hands its answer back to the
 * caller. The process then sleeps so the handlers can print what arrives, and shuts down. Running
 * a second instance with the two ids swapped gives the peer the same handlers.
 */
package com.callevex.sc.rdc.examples;

import com.callevex.sc.rdc.messenger.Messenger;
import com.callevex.sc.rdc.messenger.MessengerSetting;
import com.callevex.sc.rdc.messenger.message.CmdMessage;
import com.callevex.sc.rdc.messenger.message.MessageType;
import com.callevex.sc.rdc.messenger.message.body.FileBody;
import com.callevex.sc.rdc.messenger.message.handler.AbstractMessageHandler;
import com.callevex.sc.rdc.messenger.model.MessageTrace;
import com.callevex.sc.rdc.messenger.model.MessengerNode;
import com.callevex.sc.rdc.messenger.model.RPCMessageResponse;

import java.io.File;
import java.util.UUID;

/**
 * Starts a node, sends a message, an RPC call and a file to a peer node, prints what it receives
 * and stops after a while. The broker is read from the system properties rabbitmq.address,
 * rabbitmq.username, rabbitmq.password and rabbitmq.vhost, or the environment variables
 * RABBITMQ_ADDRESS and so on, with defaults for this machine.
 * <p>
 * Arguments: nodeId peerNodeId [file] [seconds]
 */
public class MessengerExample {

    public static void main(String[] args) throws Exception {
        // Both ids are required: with fewer than two arguments this line throws
        // ArrayIndexOutOfBoundsException.
        MessengerNode self = node(args[0]);
        MessengerNode peer = node(args[1]);
        MessengerSetting setting = new MessengerSetting(self);
        // The folder is relative to the working directory and named by node id, so two instances
        // with different ids started from one folder keep separate folders.
        setting.setBaseDir("basedir/" + self.getNodeid());
        setting.addMessageHandler("EXAMPLE_MSG", MessageType.MSG, new AbstractMessageHandler() {
            @Override
            public boolean onMessageReceived(CmdMessage message) {
                System.out.println("message received: " + message.getBody());
                return true;
            }
        });
        setting.addMessageHandler("EXAMPLE_RPC", MessageType.RPC, new AbstractMessageHandler() {
            @Override
            public RPCMessageResponse onRPCMessage(CmdMessage message) {
                System.out.println("rpc received: " + message.getBody());
                RPCMessageResponse response = new RPCMessageResponse("ok");
                // The answer data is the request body in upper case, e.g. "rpc from a" comes back
                // as "RPC FROM A".
                response.setData(message.getBody().toString().toUpperCase());
                return response;
            }
        });
        setting.addMessageHandler("EXAMPLE_FILE", MessageType.FILE, new AbstractMessageHandler() {
            @Override
            public boolean onMessageReceived(CmdMessage message) {
                System.out.println("file received: " + ((FileBody) message.getBody()).getReceivedStorePath());
                return true;
            }

            @Override
            public boolean onMessageSended(CmdMessage message) {
                System.out.println("file sent: " + ((FileBody) message.getBody()).getFileDiskPath());
                return true;
            }
        });
        Messenger.INST.init(setting).start();

        MessageTrace trace = new MessageTrace(self, self, peer);
        CmdMessage msg = new CmdMessage(trace, UUID.randomUUID().toString(), "EXAMPLE_MSG");
        msg.setBody("hello from " + self.getNodeid());
        Messenger.INST.sendMsg(msg);

        CmdMessage rpc = new CmdMessage(trace, UUID.randomUUID().toString(), "EXAMPLE_RPC");
        rpc.setBody("rpc from " + self.getNodeid());
        RPCMessageResponse response = Messenger.INST.sendRPCMsg(rpc);
        // The exception text is appended only when the response carries one.
        System.out.println("rpc answer: " + response.getData() + (response.getException() == null ? "" : " " + response.getException()));

        if (args.length > 2) {
            // The file id reuses the message id, and the path is made absolute against the working
            // directory before sending.
            CmdMessage file = new CmdMessage(trace, UUID.randomUUID().toString(), "EXAMPLE_FILE");
            FileBody body = new FileBody();
            body.setFileId(file.getMessageId());
            body.setFileDiskPath(new File(args[2]).getAbsolutePath());
            file.setBody(body);
            Messenger.INST.sendMsg(file);
        }

        // The optional fourth argument gives the wait in seconds, e.g. 5 sleeps 5000 ms; without
        // it the wait is 30 seconds. A non-numeric value throws NumberFormatException, and
        // shutdown is then never reached.
        Thread.sleep(1000L * (args.length > 3 ? Integer.parseInt(args[3]) : 30));
        Messenger.INST.shutdown();
    }

    private static MessengerNode node(String nodeid) {
        MessengerNode node = new MessengerNode();
        node.setNodeid(nodeid);
        node.setNodename(nodeid);
        node.setAddress(setting("rabbitmq.address", "127.0.0.1:5672"));
        node.setUsername(setting("rabbitmq.username", "guest"));
        node.setPassword(setting("rabbitmq.password", "guest"));
        node.setVirtualHost(setting("rabbitmq.vhost", "/"));
        return node;
    }

    /**
     * The system property wins over the environment variable, whose name is derived from the
     * property, e.g. rabbitmq.vhost becomes RABBITMQ_VHOST; the default is used only when both are
     * missing.
     */
    private static String setting(String name, String defaultValue) {
        String value = System.getProperty(name, System.getenv(name.toUpperCase().replace('.', '_')));
        return value == null ? defaultValue : value;
    }
}
