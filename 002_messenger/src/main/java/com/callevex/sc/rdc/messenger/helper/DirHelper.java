/*
 * Singleton that fixes the application's base directory once and derives every working path from
 * it. init records the base directory and creates the base, send and receive directories and both
 * tmp subdirectories. Every path getter except the overload taking an explicit directory returns
 * null and logs an error until init has run, so init must be called before any other use.
 */
package com.callevex.sc.rdc.messenger.helper;

import cn.hutool.core.io.FileUtil;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * baseDir(根目录,用户可自定义)

 ---|receive(放置接收到的消息的目录)
    ---|store(保存接收到的消息，使用messageid.xxx的格式来区分)
    ---|tmp(临时目录)
 ---|send(放置我要发送给其他点的消息)
    ---|tmp(临时目录)
 ---|h2(数据库目录)
 */
public enum  DirHelper {

    INST;

    private static Logger log= LoggerFactory.getLogger(DirHelper.class);
    /**
     * Guards both against a second init and against use before init.
     */
    private boolean inited=false;
    private String baseDir;

    private static String RECEIVE_DIR="receive";
    private static String SEND_DIR="send";
    private static String TEMP_DIR="tmp";
    private static String STORE_DIR="store";
    private static String H2_DIR="h2";
    private static String SUFFIX_BUFFER = ".buffer";
    private static String SUFFIX_MATRIX = ".matrix";



    /**
     * Only the first call takes effect; a later call logs an error and keeps the first baseDir.
     */
    public void init(String baseDir){
        if(!inited) {
            this.baseDir = baseDir;

            String basepath = FileUtil.getAbsolutePath(new File(baseDir));
            FileUtil.mkdir(basepath);
            log.info("本机文件根路径:"+basepath);
            // Set before the mkdir calls below because the path getters return null while inited
            // is false.
            inited = true;

            FileUtil.mkdir(getReceivePath());
            FileUtil.mkdir(getSendPath());
            FileUtil.mkdir(getReceiveTempPath());
            FileUtil.mkdir(getSendTempPath());
        }else{
            log.error("DirHelper已经初始化过,不能重复初始化");
        }
    }

    public String getReceivePath(){
        if(inited) {
            return FileUtil.getAbsolutePath(new File(baseDir + File.separator + RECEIVE_DIR));
        }else{
            log.error("DirHelper还未初始化,请调用init进行初始化");
            return null;
        }
    }


    public String getSendPath(){
        if(inited) {
            return FileUtil.getAbsolutePath(new File(baseDir + File.separator + SEND_DIR));
        }else{
            log.error("DirHelper还未初始化,请调用init进行初始化");
            return null;
        }
    }

    public String getReceiveTempPath(){
        if(inited) {
            return FileUtil.getAbsolutePath(new File(baseDir + File.separator +RECEIVE_DIR + File.separator + TEMP_DIR));
        }else{
            log.error("DirHelper还未初始化,请调用init进行初始化");
            return null;
        }
    }

    public String getSendTempPath(){
        if(inited) {
            return FileUtil.getAbsolutePath(new File(baseDir + File.separator +SEND_DIR + File.separator + TEMP_DIR));
        }else{
            log.error("DirHelper还未初始化,请调用init进行初始化");
            return null;
        }
    }



    /**
     * The suffix is passed without a dot; messageid "m1" with suffix "txt" gives
     * <baseDir>/receive/store/m1.txt as an absolute path.
     */
    public String getReceiveStoreFilePath(String messageid,String suffix){
        if(inited) {
            return FileUtil.getAbsolutePath(new File(baseDir + File.separator+RECEIVE_DIR + File.separator+STORE_DIR+File.separator
                   + messageid+"."+suffix));
        }else{
            log.error("DirHelper还未初始化,请调用init进行初始化");
            return null;
        }
    }

    /**
     * Nodeid "n1" gives <baseDir>/h2/messenger-n1, so each node gets its own database path.
     */
    public String getH2Path(String nodeid){
        if(inited) {
            return FileUtil.getAbsolutePath(new File(baseDir + File.separator+H2_DIR + File.separator+"messenger-"+nodeid));
        }else{
            log.error("DirHelper还未初始化,请调用init进行初始化");
            return null;
        }
    }

    public String getH2BasePath(){
        if(inited) {
            return FileUtil.getAbsolutePath(new File(baseDir + File.separator+H2_DIR + File.separator));
        }else{
            log.error("DirHelper还未初始化,请调用init进行初始化");
            return null;
        }
    }

    /**
     * Works without init because it uses the given directory instead of the stored baseDir.
     */
    public String getH2BasePath(String outbaseDir){
            return FileUtil.getAbsolutePath(new File(outbaseDir +File.separator+ H2_DIR + File.separator));

    }


    /**
     * Messageid "m1" gives <baseDir>/receive/tmp/m1.buffer, next to the matching .matrix file.
     */
    public String getReceiveBufferPath(String messageid){
        if(inited) {
            return FileUtil.getAbsolutePath(new File(getReceiveTempPath() +File.separator + messageid + SUFFIX_BUFFER));
        }else{
            log.error("DirHelper还未初始化,请调用init进行初始化");
            return null;
        }
    }

    /**
     * Holds one byte per block, written by FileWriter to record which blocks have arrived.
     */
    public String getReceiveMatrixPath(String messageid){
        if(inited) {
            return FileUtil.getAbsolutePath(new File(getReceiveTempPath() +File.separator+ messageid + SUFFIX_MATRIX));
        }else{
            log.error("DirHelper还未初始化,请调用init进行初始化");
            return null;
        }
    }
}
