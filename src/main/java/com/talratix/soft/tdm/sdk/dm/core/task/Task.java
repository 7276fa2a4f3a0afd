package com.talratix.soft.tdm.sdk.dm.core.task;

/**
 * Internal runnable task
 */
public interface Task extends Runnable {}
