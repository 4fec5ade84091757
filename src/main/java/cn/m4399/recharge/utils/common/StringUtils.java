/*
 * Only null and "" count as empty; " " does not.
 */
package cn.m4399.recharge.utils.common;

public class StringUtils {
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
