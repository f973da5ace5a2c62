/*
 * The six lifecycle states of the messenger service, from not initialised through started to
 * stopped.
 */
package com.callevex.sc.rdc.messenger;

/**
 * Messenger服务状态
 */
public enum MessengerStatus {
    NOT_INIT,
    INITED,
    STARTING,
    STARTED,
    STOPPING,
    STOPPED
}
