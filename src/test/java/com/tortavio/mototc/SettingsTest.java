/*
 * Checks the settings overlay reached from the main menu and the two web-page activities it and
 * the menu open. The tests cover which taps save the throttle side, reset the tutorials, start an
 * email chooser, and open the help and about pages. They also cover how those pages keep some
 * links inside the WebView, hand others to outside apps, log load errors and use the back key.
 * Each test starts from a launch with the first-run screens skipped, and taps by screen
 * coordinates through AppHost.
 */
package com.tortavio.mototc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tortavio.gtuitoolkit.GTCheckbox;
import com.tortavio.mototc.MotoTCBaseActivity.VisibleController;
import com.tortavio.mototc.webviews.AboutActivity;
import com.tortavio.mototc.webviews.HelpActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The settings overlay and the help and about pages it and the main menu open. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.PHONE)
public class SettingsTest {
	@Rule
	public final AppHost host = new AppHost();

	@Before
	public void setUp() {
		AppHost.skipFirstRunScreens();
	}

	/**
	 * Static and taking the rule as an argument; launches, taps the settings button, and returns
	 * only once the overlay is the visible controller.
	 */
	static BaseActivity openSettings(AppHost host) {
		BaseActivity base = host.launch();
		AppHost.tap(base, 1190, 640); // the settings button
		AppHost.idleUntil("settings", () -> base.visibleController == VisibleController.SETTINGS_VIEW);
		return base;
	}

	private static void closeByTappingOutside(BaseActivity base) {
		AppHost.tap(base, 100, 100);
		AppHost.idleUntil("the main menu", () -> base.visibleController == VisibleController.MAIN_MENU);
	}

	@Test
	public void throttleOnLeftIsSavedOnCloseOnceTheJoystickTutorialIsDone() {
		BaseActivity base = openSettings(host);
		GTCheckbox checkbox = (GTCheckbox) base.settingsView.findViewByName("throttle_left_checkbox");
		assertEquals(255, base.settingsView.findViewByName("settings_background").getAlpha());
		// Toggles the throttle-left checkbox, which reads on at once, though the choice is only
		// kept, or not, when settings close.
		AppHost.tap(base, 850, 200);
		assertTrue(checkbox.isOn());
		closeByTappingOutside(base);
		assertFalse(AppHost.settings().getThrottleOnLeftPreference()); // the joystick tutorial is still to come
		// On close, the checkbox is put back to the saved value.
		assertFalse(checkbox.isOn());

		// With the joystick tutorial done, the same toggle, closed this time by the back key, is
		// saved.
		AppHost.settings().setShowJoystickTutorial(false);
		AppHost.tap(base, 1190, 640);
		AppHost.idleUntil("settings", () -> base.visibleController == VisibleController.SETTINGS_VIEW);
		AppHost.tap(base, 850, 200);
		AppHost.back(base);
		AppHost.idleUntil("the main menu", () -> base.visibleController == VisibleController.MAIN_MENU);
		assertTrue(AppHost.settings().getThrottleOnLeftPreference());

		AppHost.tap(base, 390, 330); // the joystick now has its throttle on the left
		AppHost.idleUntil("the joystick", () -> base.visibleController == VisibleController.JOYSTICK_CONTROLLER);
		AppHost.idle(400);
		// An mX of 0 puts the throttle control at the left edge of the joystick screen; the 400 ms
		// idle lets it slide into place.
		assertEquals(0, base.throttleControl.mX);
	}

	@Test
	public void resetTutorialsTurnsThemBackOnAndTheMainMenuTutorialShowsNextStart() {
		AppHost.settings().setShowJoystickTutorial(false);
		AppHost.settings().setShowMotionTutorial(false);
		AppHost.settings().setShowPredriveChecklist(false);
		BaseActivity base = openSettings(host);
		// Reset tutorials closes the overlay back to the main menu and turns all four flags on,
		// the main menu's own included.
		AppHost.tap(base, 640, 530);
		AppHost.idleUntil("the main menu", () -> base.visibleController == VisibleController.MAIN_MENU);
		assertTrue(AppHost.settings().getShowMainMenuTutorial());
		assertTrue(AppHost.settings().getShowJoystickTutorial());
		assertTrue(AppHost.settings().getShowMotionTutorial());
		assertTrue(AppHost.settings().getShowPredriveChecklist());

		host.close();
		BaseActivity again = host.launch();
		// The restored flag takes effect on the next launch.
		AppHost.idleUntil("the main menu tutorial", () -> again.visibleController == VisibleController.MAIN_MENU_TUTORIAL);
	}

	@Test
	public void contactUsOpensAnEmailChooserOrSaysThereIsNoMailApp() {
		BaseActivity base = openSettings(host);
		AppHost.tap(base, 640, 430);
		// The chooser wraps a send intent carrying the support address and a subject that starts
		// with the app name and version.
		Intent chooser = shadowOf(base).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertArrayEquals(new String[] {"support@vendor.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("MotoTC Racer app v1.0 for Android "));

		// From here, Robolectric only starts activities that some installed app handles, so with
		// no mail app the start fails and the app shows a toast instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		AppHost.tap(base, 640, 430);
		assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Takes the first child of the activity's content view as the WebView, so the page activities
	 * must put that view first.
	 */
	private static WebView webView(Activity activity) {
		return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void supportOpensTheHelpPageWhoseLinksAndBackKeyStayInside() {
		BaseActivity base = openSettings(host);
		AppHost.tap(base, 640, 330);
		Intent intent = shadowOf(base).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());

		HelpActivity help = host.start(intent);
		WebView web = webView(help);
		ShadowWebView shadow = shadowOf(web);
		// The help page loads its support address with JavaScript on.
		assertEquals("http://www.vendor.example/support/moto-tc-racer", shadow.getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());

		// Links under the support path stay in the view (false); any other address is handed to an
		// ACTION_VIEW intent instead of being loaded.
		assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://www.vendor.example/support/article/42"));
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://www.vendor.example/store"));
		Intent browser = shadowOf(help).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.vendor.example/store", browser.getDataString());

		// A load error is logged as an analytics event under that library's log tag, with the
		// error code in the message.
		shadow.getWebViewClient().onReceivedError(web, -2, "host lookup", "http://www.vendor.example/support/article/42");
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(log -> log.msg.startsWith("logEvent WEBVIEW_LOAD_FAILED")
				&& log.msg.contains("Error Code=-2")));

		// Back steps the WebView back while it has history, and finishes the activity only once it
		// has none.
		shadow.setCanGoBack(true);
		AppHost.back(help);
		assertEquals(1, shadow.getGoBackInvocations());
		assertFalse(help.isFinishing());
		shadow.setCanGoBack(false);
		AppHost.back(help);
		assertTrue(help.isFinishing());
	}

	@Test
	public void helpButtonOpensTheAboutPage() {
		BaseActivity base = host.launch();
		// The main menu's help button opens AboutActivity, which loads the store page.
		AppHost.tap(base, 1050, 640);
		Intent intent = shadowOf(base).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());

		AboutActivity about = host.start(intent);
		WebView web = webView(about);
		assertEquals("http://store.vendor.example/moto-tc-racer", shadowOf(web).getLastLoadedUrl());
		// Pages under the loaded store path stay inside; other hosts and a mail link leave through
		// an outside intent carrying the same address.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://store.vendor.example/moto-tc-racer/specs"));
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://elsewhere.example/moto-tc-racer"));
		assertEquals("http://elsewhere.example/moto-tc-racer", shadowOf(about).getNextStartedActivity().getDataString());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:support@vendor.example"));
		assertEquals("mailto:support@vendor.example", shadowOf(about).getNextStartedActivity().getDataString());
	}
}
