/*
 * Declares the per-channel login handler that GameLogin looks up by channel and hands the whole
 * parsed request to.
 */
package org.elmetra.lib;

import org.json.JSONObject;

public interface LoginAction {

    /**
     * 执行登录动作
     *
     */
    public boolean doLogin(JSONObject reqObject);
}
