package com.priratix.ganzhixingclient.netty;

import com.priratix.ganzhixingclient.geo.PrefsManager;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.DefaultEventExecutorGroup;

/**
 * Loading this class creates a 20-thread executor group, once per process. Frames go over one TCP
 * connection to the socketIP/socketPort settings, opened at the first send and again once it has
 * closed; a frame that finds no connection is dropped.
 */
public class NettyClient {

	static {
		new DefaultEventExecutorGroup(20);
	}

	private final Bootstrap bootstrap = new Bootstrap().group(new NioEventLoopGroup(1))
			.channel(NioSocketChannel.class).handler(new ChannelInitializer<Channel>() {
				// a sharable handler, so that each new connection can take it; the pipeline needs nothing more
				@Override
				protected void initChannel(Channel channel) {
				}
			});
	private ChannelFuture connection;

	public synchronized void send(final byte[] data) {
		if (connection == null || (connection.isDone() && !connection.channel().isActive())) {
			PrefsManager prefs = PrefsManager.getDefaultPrefs();
			connection = bootstrap.connect(prefs.getString("socketIP", "203.0.113.10"), prefs.getInt("socketPort", 12000));
		}
		connection.addListener(new ChannelFutureListener() {
			@Override
			public void operationComplete(ChannelFuture future) {
				if (future.isSuccess()) {
					future.channel().writeAndFlush(Unpooled.wrappedBuffer(data));
				}
			}
		});
	}

}
