package org.elmetra.lib;

import org.json.JSONObject;

/**
 * Implementations are registered per channel through GameCharge.registAction.
 */
public interface ChargeAction
{
	/**
	 * ChargeAction interface for game library, derived class is platform 
	 * specific action handler.
	 * 
	 * @param requestInfo contains transaction request data.
	 * 
	 * @return true if handle process was successed, otherwise return false.
	 */
	public boolean doCharge(JSONObject requestInfo);
}
