package org.elmetra.lib;

import android.content.Context;

/**
 * Keeps the game activity's context for the engine's bitmap work.
 */
public final class GameBitmap {
	private static Context msContext = null;

	public static final void setContext(Context tContext) {
		msContext = tContext;
	}
}
