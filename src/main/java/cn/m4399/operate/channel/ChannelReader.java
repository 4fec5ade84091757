/*
 * Returns the APK's zip comment as the channel, such as "channel-42" from the test's archive; a
 * missing comment, a missing file or an unreadable zip gives "".
 */
package cn.m4399.operate.channel;

import java.util.zip.ZipFile;

/**
 * Reads the channel that packaging wrote into the APK's zip comment: "" when there is none.
 */
public class ChannelReader {
	public static String readChannel(String apkPath) {
		try (ZipFile apk = new ZipFile(apkPath)) {
			String comment = apk.getComment();
			return comment == null ? "" : comment;
		} catch (Exception e) {
			return "";
		}
	}
}
