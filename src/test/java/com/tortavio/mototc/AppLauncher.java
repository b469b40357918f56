package com.tortavio.mototc;

import android.graphics.Bitmap;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app as a phone's launcher would and saves what the engine drew
 * as target/screen.png. Run it with: mvn test -Dtest=AppLauncher
 * (surefire's default run does not pick it up).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.PHONE)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		// Used with try-with-resources, not as a Rule; closing it finishes the app after the
		// screen is saved.
		try (AppHost host = new AppHost()) {
			// First-run screens are not skipped, so the tutorial and the checklist open.
			BaseActivity base = host.launch();
			// a first run: the main menu tutorial, and over it the predrive checklist
			AppHost.idleUntil("the main menu tutorial and the predrive checklist", () -> base.mainMenuTutorial.mX == 0
					&& base.visibleController == MotoTCBaseActivity.VisibleController.MAIN_MENU_TUTORIAL
					&& base.predriveView.isViewLoaded());
			AppHost.idle(200);
			// The path is relative to the working directory, which is the project when run by mvn.
			try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
				host.screen.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
	}
}
