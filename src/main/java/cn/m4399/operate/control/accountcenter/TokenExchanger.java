/*
 * Replaces the saved access token with one the sign-in server issues, in the background; with no
 * saved token it returns without a request.
 */
package cn.m4399.operate.control.accountcenter;

import android.content.Context;

import cn.m4399.operate.core.OperateRuntime;
import cn.m4399.recharge.utils.common.StringUtils;

import org.json.JSONObject;

/**
 * Swaps the stored access token for a fresh one from the sign-in server.
 */
public class TokenExchanger {

	public TokenExchanger(Context context) {
	}

	public void exchange() {
		final OperateRuntime.Settings settings = OperateRuntime.instance().getSettings();
		if (StringUtils.isEmpty(settings.getAccessToken())) {
			return;
		}
		OperateRuntime.instance().post("https://account.example/openapi/exchange.html", new OperateRuntime.Callback() {

			@Override
			public void onAnswer(JSONObject body) {
				// A null body, or a missing or empty token, leaves the old token stored, so a
				// failed exchange never clears the sign-in.
				if (body != null && !StringUtils.isEmpty(body.optString("token"))) {
					settings.setAccessToken(body.optString("token"));
				}
			}
		}, "token", settings.getAccessToken());
	}
}
