/*
 * Holds a uid and name with no setters; both default to "", which the tests check after an invalid
 * login.
 */
package cn.m4399.operate;

/**
 * The logged-in user; new User() is the empty user.
 */
public class User {
	private String mUid = "";
	private String mName = "";

	public User() {
	}

	public User(String uid, String name) {
		mUid = uid;
		mName = name;
	}

	public String getUid() {
		return mUid;
	}

	public String getName() {
		return mName;
	}
}
