/*
 * Checked exception with a fixed message, signalling a change that is refused because the task has
 * already started.
 */
package com.bytedance.sdk.openadsdk.download.exception;

/**
 * Thrown when a task that has already started is asked to change what only a new task may.
 */
public class TaskStartedException extends Exception {

    public TaskStartedException() {
        super("Task already started");
    }
}
