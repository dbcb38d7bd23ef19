package com.lorlemex.data.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * Helpers for managing worker Threads which do work for the App.
 * 
 */
public final class WorkerThreads
{
	// private constructor to make it impossible to create one.
	private WorkerThreads(){}

	/**
	 * At most three tasks run at once; further submissions queue until a thread frees.
	 */
	private static final int NUMBER_OF_THREADS_IN_POOL = 3;

	/**
	 * This ExecutorService is intended to be used for any threads which
	 * would otherwise wait on the UI.
	 */
	public static final ExecutorService executors = Executors.newFixedThreadPool(
			NUMBER_OF_THREADS_IN_POOL, 
			new MintThreadFactory("UIThreads", -1) 
	);

}
