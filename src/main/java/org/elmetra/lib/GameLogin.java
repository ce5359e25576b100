/*
 * Routes login requests to handlers by channel. A process-wide singleton holds a map from channel
 * name to LoginAction, filled by registAction. doLogin parses the request JSON, reads its
 * "channel" string and hands the whole parsed object to the matching action.
 */
package org.elmetra.lib;

import java.util.HashMap;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GameLogin {
    public static final int LOGIN_RESULT_SUCCEED = 0;
    public static final int LOGIN_ERROR_OCCURRED = 1;
    public static final int LOGIN_RESULT_PROCESS = 2;
    private static final Logger msLogger = LoggerFactory.getLogger(GameLogin.class); //日志记录器
    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls still share one
     * instance.
     */
    private static GameLogin msInstance = null;
    private HashMap<String, LoginAction> mActionMap = null;
    private GameLogin() {
        this.mActionMap = new HashMap<String, LoginAction>();
    }
    /**
     * 获取GameLogin的实例
     *
     */
    public synchronized static GameLogin getInstance() {
        if (msInstance == null) {
            msInstance = new GameLogin();
        }
        return msInstance;
    }

    /**
     * 注册登录方式对应的行为
     *
     * @param loginChannel 登录方式
     * @param loginAction  登录行为
     */
    public synchronized void registAction(String loginChannel, LoginAction loginAction) {
        // Registering a channel again replaces its earlier action.
        this.mActionMap.put(loginChannel, loginAction);
    }

    /**
     * @param reqContent 包含 "channel" 字段的 JSON 请求
     */
    public boolean doLogin(String reqContent) {
        boolean retValue = false;
        msLogger.debug(GameLogin.class.getName() + "#doLogin() request = " + reqContent);
        try {
            JSONObject reqObject = new JSONObject(reqContent);
            // Returns false when the channel has no action. Bad JSON, a missing channel, or an
            // exception thrown by the action is caught, logged at debug level, and also gives
            // false. Example: {"channel":"guest"} with "guest" registered returns that action's
            // result.
            if (this.mActionMap.containsKey(reqObject.getString("channel"))) {
                LoginAction reqAction = this.mActionMap.get(reqObject.getString("channel"));
                retValue = reqAction.doLogin(reqObject);
            }
        } catch (Exception e) {
            msLogger.debug(GameLogin.class.getName() + "#doLogin() request format error!!!", e);
        }
        return retValue;
    }
}
