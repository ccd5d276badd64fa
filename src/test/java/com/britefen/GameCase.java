package com.britefen;

import com.britefen.burningblade.MainActivity;
import com.cytalor.platform.comm.PlatformServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A test that starts with the burningblade game pointed at the platform server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameCase {

	protected PlatformServer server;
	protected MainActivity game;

	@Before
	public void startGame() throws Exception {
		server = Harness.begin();
		game = Harness.game();
	}

	@After
	public void stopServer() {
		Harness.end();
	}
}
