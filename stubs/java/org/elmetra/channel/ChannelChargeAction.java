package org.elmetra.channel;

import org.elmetra.lib.ChargeAction;
import org.elmetra.lib.GameCharge;
import org.elmetra.lib.GameHelper;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the channel's billing service (stubs/): no payment can be made here, so every
 * request is answered unpaid, RECHARGE_ERROR_OCCURRED, to the engine.
 */
public final class ChannelChargeAction implements ChargeAction {
	@Override
	public boolean doCharge(JSONObject requestInfo) {
		try {
			GameHelper.onChargeComplete(new JSONObject().put("ret", GameCharge.RECHARGE_ERROR_OCCURRED).toString());
		} catch (JSONException eJson) {
			return false;
		}
		return true;
	}
}
