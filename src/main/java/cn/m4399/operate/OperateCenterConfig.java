/*
 * Holds the game's SDK options: debug is off by default, and the setter returns this for chaining.
 */
package cn.m4399.operate;

public class OperateCenterConfig {
	private boolean mDebugEnabled;

	public boolean isDebugEnabled() {
		return mDebugEnabled;
	}

	public OperateCenterConfig setDebugEnabled(boolean debugEnabled) {
		mDebugEnabled = debugEnabled;
		return this;
	}
}
