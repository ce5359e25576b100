package com.umeng.analytics.game;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * Stand-in for the Umeng game analytics SDK (stubs/): only the members the game calls. It sends
 * nothing anywhere; it records each call, one line each, in RECORD.
 */
public final class UMGameAgent {
	public static final List<String> RECORD = new ArrayList<String>();

	private static synchronized void record(String line) {
		RECORD.add(line);
	}

	public static void init(Context context) {
		record("init");
	}

	public static void onResume(Context context) {
		record("onResume");
	}

	public static void onPause(Context context) {
		record("onPause");
	}

	public static void startLevel(String level) {
		record("startLevel " + level);
	}

	public static void finishLevel(String level) {
		record("finishLevel " + level);
	}

	public static void failLevel(String level) {
		record("failLevel " + level);
	}

	public static void onEvent(Context context, String eventId, HashMap<String, String> map) {
		record("onEvent " + eventId + " " + new TreeMap<String, String>(map));
	}
}
