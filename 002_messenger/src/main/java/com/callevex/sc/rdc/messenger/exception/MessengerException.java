/*
 * Checked exception that wraps a message and its cause; DBStoreServer.init throws it when local
 * database setup fails.
 */
package com.callevex.sc.rdc.messenger.exception;

/**
 * Messenger服务异常
 */
public class MessengerException extends Exception {

    public MessengerException(String message, Throwable cause) {
        super(message, cause);
    }
}
