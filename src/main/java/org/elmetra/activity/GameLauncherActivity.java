package org.elmetra.activity;

import android.os.Bundle;

import java.io.File;

import org.elmetra.channel.ChannelChargeAction;
import org.elmetra.channel.ChannelLoginAction;
import org.elmetra.lib.GameActivity;
import org.elmetra.lib.GameCharge;
import org.elmetra.lib.GameHelper;
import org.elmetra.lib.GameLogin;

/**
 * The game's own activity, named by the manifest's meta-data "launcher": it loads the engine
 * library that GameHelper.makeLibrary extracted and registers the channel's billing and sign-in.
 */
public class GameLauncherActivity extends GameActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		System.load(new File(getFilesDir(), GameHelper.msLibraryFile).getAbsolutePath());

		String tChannel = GameHelper.getMetaString(this, "channel");
		GameCharge.getInstance().registAction(tChannel, new ChannelChargeAction());
		GameLogin.getInstance().registAction(tChannel, new ChannelLoginAction());

		super.onCreate(savedInstanceState);
	}
}
