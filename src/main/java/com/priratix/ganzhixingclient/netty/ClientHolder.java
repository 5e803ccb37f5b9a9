package com.priratix.ganzhixingclient.netty;

/**
 * Holds one process-wide NettyClient reference behind a static accessor.
 */
public class ClientHolder {
	private static NettyClient instance;

	public static NettyClient getInstance() {
		return instance;
	}
}
