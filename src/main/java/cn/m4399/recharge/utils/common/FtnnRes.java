/*
 * Looks up app strings by name. init keeps only the application context, and an unknown name gives
 * id 0, which getString rejects with an exception.
 */
package cn.m4399.recharge.utils.common;

import android.content.Context;

/**
 * Looks up the app's resources by name; given the context once, at the SDK's start.
 */
public class FtnnRes {
	private static Context sContext;

	public static void init(Context context) {
		sContext = context.getApplicationContext();
	}

	public static String RStringStr(String name) {
		return sContext.getString(sContext.getResources().getIdentifier(name, "string", sContext.getPackageName()));
	}
}
