/*
 * Wraps Log with a fixed tag. The throwable overloads log the throwable's toString as the message,
 * together with its stack trace.
 */
package util;

import android.util.Log;

/**
 * Writes to the Android log under one tag.
 */
public class Logger {

    private final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    public void d(String message) {
        Log.d(tag, message);
    }

    public void d(Throwable throwable) {
        Log.d(tag, throwable.toString(), throwable);
    }

    public void e(Throwable throwable) {
        Log.e(tag, throwable.toString(), throwable);
    }
}
