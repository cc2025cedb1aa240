/*
 * Provides one fixed-size thread pool for the whole process. The pool is created on the first
 * getInstance call and sized by JP_MAX_THREADS, which is read once when the class loads.
 * getInstance is synchronized, so concurrent first calls still build a single Executor and pool.
 * Threads come from the inner factory, which names them WDC-J1, WDC-J2 and so on.
 * setExecutorService replaces the pool that later getExecutorService calls return.
 */
package com.cs.executor;

import com.agiserver.helper.common.ConfigurationLoader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class Executor {

	private static final Logger logger = Logger.getLogger(Executor.class);
	/**
	 * Parsed during class initialization, so a missing or non-numeric JP_MAX_THREADS makes
	 * Integer.valueOf throw and the class fails to load.
	 */
	private static Integer threadPool = Integer.valueOf(ConfigurationLoader.getProperty("JP_MAX_THREADS"));
	private ExecutorService executorService;
	
	private static Executor instance;

	private Executor() {
		
		logger.info("###### Executor Threads  = "+"init ");
		logger.info("Executor Service Init");
		executorService = Executors.newFixedThreadPool(threadPool, new ExecThreadFactory("WDC"));
	}

	public static synchronized Executor getInstance() {

		if (instance == null) {
			instance = new Executor();
		}
		return instance;
	}

	private class ExecThreadFactory implements ThreadFactory {
		private final String name;
		private final AtomicInteger integer = new AtomicInteger(1);

		public ExecThreadFactory(String name) {
			logger.info("###### Executor ExecThreadFactory() ");	
			this.name = name;
		}

		@Override
		public Thread newThread(Runnable r) {
			logger.info("###### Executor newThread() ");	
			return new Thread(r, name + "-J" + integer.getAndIncrement());
		}
	}

	public ExecutorService getExecutorService() {
		
		return executorService;
	}

	public void setExecutorService(ExecutorService executorService) {
		this.executorService = executorService;
	}

	public static Integer getThreadPool() {
		return threadPool;
	}	
}
