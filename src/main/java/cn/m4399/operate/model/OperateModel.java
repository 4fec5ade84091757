/*
 * Keeps the channel in memory; it is null until setChannel, and each runtime init makes a new
 * model.
 */
package cn.m4399.operate.model;

/**
 * The game's state held in memory while the SDK runs.
 */
public class OperateModel {
	private String mChannel;

	public String getChannel() {
		return mChannel;
	}

	public void setChannel(String channel) {
		mChannel = channel;
	}
}
