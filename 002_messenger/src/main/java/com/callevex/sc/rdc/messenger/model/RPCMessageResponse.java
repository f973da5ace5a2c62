/*
 * Result of an RPC call: a message, a Serializable data payload and, when the call failed, the
 * exception. The constructors set the message alone or together with an exception, and data is set
 * afterwards.
 */
package com.callevex.sc.rdc.messenger.model;

import java.io.Serializable;

/**
 * RPC调用的返回结果
 */
public class RPCMessageResponse implements Serializable {

    private String message;

    private Serializable data;

    /**
     * Left null by the first two constructors.
     */
    private Exception exception;

    public RPCMessageResponse() {
    }

    public RPCMessageResponse(String message) {
        this.message = message;
    }

    public RPCMessageResponse(String message, Exception exception) {
        this.message = message;
        this.exception = exception;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Serializable getData() {
        return data;
    }

    public void setData(Serializable data) {
        this.data = data;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }
}
