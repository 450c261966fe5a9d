package com.syrorio.sgateway;

import java.util.concurrent.TimeUnit;

import utils.progtools.threads.ThreadManager;

/**
 * The remote access service's shared worker threads.
 */
public class SimpleGatewayThreadPool {

	public static final ThreadManager INSTANCE = new ThreadManager("SimpleGateway", 20, 1L, TimeUnit.MINUTES);
}
