/*
 * Holds an exception's class name and message as text; toString writes them as '[class] message'
 * and parse reads that form back.
 */
package com.talratix.soft.tdm.sdk.dm.core.task;

import android.text.TextUtils;

/**
 * Dl task exception
 */
public class TaskError {
    
    private final String className;
    private final String message;

    public TaskError(String className, String message) {
        this.className = className;
        this.message = message;
    }

    public Class getExceptionClass() throws ClassNotFoundException {
        // Resolves the stored name with Class.forName; a name that cannot be loaded throws
        // ClassNotFoundException.
        return Class.forName(className);
    }

    public String getClassName() {
        return className;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return new StringBuilder("[")
                .append(className).append("] ").append(message)
                .toString();
    }

    public static TaskError parse(String error) {
        TaskError taskError = null;
        if (!TextUtils.isEmpty(error)) {
            // Expects the toString form: '[java.io.IOException] timed out' gives class
            // 'java.io.IOException' and message 'timed out'. A null or empty string gives null.
            int spliterIndex = error.indexOf("]");
            String clz = error.substring(1, spliterIndex);
            // Math.min keeps '[X]' valid, giving an empty message.
            String mes = error.substring(Math.min(spliterIndex + 2, error.length()));
            taskError = new TaskError(clz, mes);
        }
        return taskError;
    }

    public TaskError(Throwable t) {
        Class<?> eClass = t.getClass();
        String message = t.getMessage();
        this.className = eClass.getName();
        this.message = message;
    }

}
