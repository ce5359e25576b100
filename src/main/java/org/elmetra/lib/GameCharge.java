/*
 * Routes purchase requests to a ChargeAction chosen by the request's "channel" field. Actions are
 * registered per channel in one map held by a lazily created singleton. doCharge parses the JSON
 * string and delegates, returning false when the JSON is malformed, the channel key is missing or
 * no action is registered.
 */
package org.elmetra.lib;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GameCharge
{
	private static final Logger msLogger
		= LoggerFactory.getLogger(GameCharge.class);

	private static GameCharge msInstance = null;

	private HashMap<String, ChargeAction> mActionMap;

	public static final int RECHARGE_RESULT_SUCCEED = 0;
	public static final int RECHARGE_ERROR_OCCURRED = 1;
	public static final int RECHARGE_RESULT_PROCESS = 2;

	private GameCharge() {
		mActionMap = new HashMap<>();
	}

	/**
	 * Synchronized, so concurrent first calls create only one instance.
	 */
	public static synchronized GameCharge getInstance() {
		if (msInstance == null) {
			msInstance = new GameCharge();
		}

		return msInstance;
	}

	/**
	 * Registering the same channel again replaces its earlier action.
	 */
	public synchronized void registAction(String chargeChannel, ChargeAction chargeAction) {
		mActionMap.put(chargeChannel, chargeAction);
	}

	public boolean doCharge(String requestInfo) {
		msLogger.debug(GameCharge.class.getName() + "#doCharge() request = " + requestInfo);

		boolean bResult = false;

		try {
			JSONObject jData = new JSONObject(requestInfo);
			if (mActionMap.containsKey(jData.getString("channel"))) {
				ChargeAction action = mActionMap.get(jData.getString("channel"));
				bResult = action.doCharge(jData);
			}
		} catch (JSONException eJson) {
			msLogger.debug(GameCharge.class.getName() + "#doCharge() request format error!!!", eJson);
		}

		return bResult;
	}
}
