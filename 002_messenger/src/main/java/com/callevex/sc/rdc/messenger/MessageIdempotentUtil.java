/*
 * Records which messages were already handled by looking up and saving their message ids through
 * DBStoreServer, so a repeated message can be recognised and skipped.
 */
package com.callevex.sc.rdc.messenger;

import com.callevex.sc.rdc.messenger.message.CmdMessage;
import com.callevex.sc.rdc.messenger.store.DBStoreServer;

public class MessageIdempotentUtil {

    public static boolean isConsumed(CmdMessage msg){
        return null != DBStoreServer.INST.findConsumedMessage(msg.getMessageId());
    }

    public static void consume(String msgId){
        DBStoreServer.INST.saveConsumedMessage(msgId);
    }
}
