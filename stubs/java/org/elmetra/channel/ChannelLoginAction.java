package org.elmetra.channel;

import org.elmetra.lib.GameHelper;
import org.elmetra.lib.GameLogin;
import org.elmetra.lib.LoginAction;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the channel's sign-in service (stubs/): no one can sign in here, so every request
 * is answered LOGIN_ERROR_OCCURRED to the engine.
 */
public final class ChannelLoginAction implements LoginAction {
	@Override
	public boolean doLogin(JSONObject reqObject) {
		try {
			GameHelper.onLoginComplete(new JSONObject().put("ret", GameLogin.LOGIN_ERROR_OCCURRED).toString());
		} catch (JSONException eJson) {
			return false;
		}
		return true;
	}
}
