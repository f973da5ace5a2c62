/*
 * Singleton registry of FileWriter instances keyed by message id, so every block of one file
 * reaches the same writer.
 */
package com.callevex.sc.rdc.messenger.helper;

import com.callevex.sc.rdc.messenger.message.CmdMessage;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum FileWriterHelper {

    INST;

    private Map<String, FileWriter> receivedFiles =new ConcurrentHashMap<>();

    /**
     * Synchronized so two concurrent calls for the same id cannot create two writers opening the
     * same files.
     */
    public synchronized FileWriter addFileWriter(CmdMessage filemessage) throws IOException{
        if(receivedFiles.containsKey(filemessage.getMessageId())){
            return receivedFiles.get(filemessage.getMessageId());
        }else {
            FileWriter fw=new FileWriter(filemessage);
            receivedFiles.put(filemessage.getMessageId(),fw);
            return fw;
        }
    }


    public FileWriter getFileWriter(String messageid){
        return  receivedFiles.get(messageid);
    }

    /**
     * Closes the writer's files and timer before dropping it from the map.
     */
    public void removeFileWriter(String messageid){
        FileWriter fw= receivedFiles.get(messageid);
        if(fw!=null){
            fw.close();
            receivedFiles.remove(messageid);
        }
    }
}
