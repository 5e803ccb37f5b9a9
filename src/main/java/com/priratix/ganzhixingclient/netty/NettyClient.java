package com.priratix.ganzhixingclient.netty;

import io.netty.util.concurrent.DefaultEventExecutorGroup;

/**
 * Loading this class creates a 20-thread executor group, once per process.
 */
public class NettyClient {

	static {
		new DefaultEventExecutorGroup(20);
	}

	public void send(byte[] data) {
		// Always fails with a NullPointerException.
		throw null;
	}

}
