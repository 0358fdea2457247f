/*
 * Logs any uncaught exception at debug level under the thread's name, then passes it on to the
 * default handler that was in place when this instance was built.
 */
package com.bravaro.dashboard;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base exception handling class
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final static Logger log = LoggerFactory.getLogger(ExceptionHandler.class);

    private Thread.UncaughtExceptionHandler defaultUEH;

    public ExceptionHandler() {
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        log.debug(t.getName(), e);
        defaultUEH.uncaughtException(t, e);
    }
}
