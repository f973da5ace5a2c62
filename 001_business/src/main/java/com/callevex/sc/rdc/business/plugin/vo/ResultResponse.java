/*
 * Carries the result of a table maintenance call: a success flag, a message and an exception. The
 * tests check the flag, and on failure compare the message text exactly.
 */
package com.callevex.sc.rdc.business.plugin.vo;

/**
 * 表维护操作的结果, 新建时为成功
 */
public class ResultResponse {

    private boolean success = true;

    private String message;

    private Exception exception;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }
}
