/*
 * Decides whether the saved access token still signs the user in. An empty token answers
 * invalidated(-2, ...) at once, on the caller's thread. Otherwise the token is posted on a worker
 * thread and the callback runs later on the main looper.
 */
package cn.m4399.operate.control.accountcenter;

import android.content.Context;

import cn.m4399.operate.User;
import cn.m4399.operate.core.OperateRuntime;
import cn.m4399.recharge.utils.common.StringUtils;

import org.json.JSONObject;

/**
 * Checks the stored access token with the sign-in server; with none, answers invalidated at once.
 */
public class LoginValidator {
	public interface LoginValidatorCallback {
		void validated(User user);
		void invalidated(int code, String message);
	}

	public void validate(Context context, boolean auto, final LoginValidatorCallback callback) {
		String token = OperateRuntime.instance().getSettings().getAccessToken();
		if (StringUtils.isEmpty(token)) {
			callback.invalidated(-2, "No access token");
			return;
		}
		OperateRuntime.instance().post("https://account.example/openapi/validate.html", new OperateRuntime.Callback() {

			@Override
			public void onAnswer(JSONObject body) {
				// Null covers a failed connection, a non-200 status and a body that is not JSON.
				if (body == null) {
					callback.invalidated(-1, "Network error");
				} else if (body.optInt("code") == 200) {
					callback.validated(new User(body.optString("uid"), body.optString("name")));
				} else {
					// A body with no code gets optInt's 0 and optString's "", so this gives
					// invalidated(0, "").
					callback.invalidated(body.optInt("code"), body.optString("message"));
				}
			}
		}, "token", token);
	}
}
