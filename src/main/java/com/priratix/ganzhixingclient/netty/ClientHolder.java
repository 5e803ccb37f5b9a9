package com.priratix.ganzhixingclient.netty;

/**
 * Holds one process-wide NettyClient, created at its first use.
 */
public class ClientHolder {
	private static NettyClient instance;

	public static synchronized NettyClient getInstance() {
		if (instance == null) {
			instance = new NettyClient();
		}
		return instance;
	}
}
