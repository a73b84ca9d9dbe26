/*
 * Checks the static HouseAdMain API from a game's side, with a plain Robolectric activity in the
 * game's place. Ad tests load images from the local stubs/ads folder through load, then open the
 * screen that showCrossPromotion starts and read back the shown package with the HouseAdsExample
 * helpers. Analytics tests run the SDK in dry run and search its GAv4 log for each hit's fields.
 */
package com.melvomex.houseads;

import static com.melvomex.houseads.HouseAdsExample.open;
import static com.melvomex.houseads.HouseAdsExample.shown;
import static com.melvomex.houseads.HouseAdsExample.view;
import static com.melvomex.houseads.HouseAdsExample.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.ads.conversiontracking.AdWordsAutomatedUsageReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.plus.PlusOneButton;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HouseAdMainTest {

	/**
	 * The packages are only names; ADS is the file: URI of the local stubs/ads folder, so images
	 * load from disk with no server.
	 */
	static final String RED = "com.melvomex.redgame", GREEN = "com.melvomex.greengame",
			BLUE = "com.melvomex.bluegame", MISSING = "com.melvomex.missing",
			ADS = new File("stubs/ads").toURI().toString();
	Activity game;

	@Before
	public void setUp() {
		// setup() takes the activity through create, start and resume; HouseAdMain.context is set
		// because sendEmail takes no context yet starts its mail activity on this game.
		game = Robolectric.buildActivity(Activity.class).setup().get();
		HouseAdMain.context = game;
		ShadowLog.setLoggable("GAv4", Log.VERBOSE);
	}

	/** Loads the ads from stubs/ads from a clean slate: the ad state is static. */
	void load(int orientation, String packages) throws Exception {
		// Clearing the list and setting the turn back to 0 makes each test start on the first
		// package it names, whatever an earlier test loaded.
		HouseAdMain.AdPackages.clear();
		HouseAdMain.currentAdIndex = 0;
		HouseAdMain.initializeCrossPromo(game, orientation, packages, ADS);
		// waitFor gives up silently after about 5 s, so a load that never ends shows up later as a
		// failed assert or a missing screen.
		waitFor(() -> HouseAdMain.canShowAds);
	}

	@Test
	public void loadsTheImagesOfEachPackageNotInstalled() throws Exception {
		PackageInfo installed = new PackageInfo();
		installed.packageName = BLUE;
		shadowOf(game.getPackageManager()).installPackage(installed);
		// Parses to RED, GREEN, MISSING: the empty entry between two stars, the second RED and the
		// installed BLUE drop out; only RED and GREEN have images, and orientation 1 picks
		// landscape ones.
		load(1, RED + "**" + GREEN + "*" + RED + "*" + MISSING + "*" + BLUE);
		assertTrue(HouseAdMain.canShowAds);
		assertEquals(List.of(RED, GREEN, MISSING), HouseAdMain.AdPackages);
		assertEquals(List.of(RED, GREEN), HouseAdMain.loadedPackages);
		Bitmap landscape = HouseAdMain.bitmapHashMap.get(RED);
		assertTrue(landscape.getWidth() > landscape.getHeight());
	}

	@Test
	public void screenShowsEachImageInTurnAndClosesOnCloseOrBack() throws Exception {
		load(0, RED + "*" + GREEN);
		HouseAdMain ad = open(game);
		assertEquals(RED, shown(ad));
		// With orientation 0 the portrait image is loaded.
		Bitmap portrait = HouseAdMain.bitmapHashMap.get(RED);
		assertTrue(portrait.getHeight() > portrait.getWidth());
		// Back finishes the screen; the third opening shows GREEN and the fourth RED again, so
		// across the close-button clicks the turn wraps round the two packages.
		ad.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(ad.isFinishing());
		ad = open(game);
		view(ad, "houseadclosebutton").performClick();
		assertTrue(ad.isFinishing());
		ad = open(game);
		assertEquals(GREEN, shown(ad));
		view(ad, "houseadclosebutton").performClick();
		assertEquals(RED, shown(open(game)));
	}

	@Test
	public void tapOnTheImageOpensTheStorePageOfThePackageShown() throws Exception {
		load(1, RED + "*" + GREEN);
		HouseAdMain ad = open(game);
		// Tapping the image opens the store page of the shown package, closes the screen and moves
		// the turn on to GREEN.
		view(ad, "bgimageview").performClick();
		Intent store = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=" + RED, store.getDataString());
		assertTrue(ad.isFinishing());
		assertEquals(GREEN, shown(open(game)));
	}

	@Test
	public void noScreenBeforeLoadingEndsOrWithNothingLoaded() throws Exception {
		// Polls, up to 500 times 10 ms apart, for a first image without idling the main looper, so
		// showing at this point is expected to start nothing.
		HouseAdMain.initializeCrossPromo(game, 1, RED, ADS);
		for (int i = 0; i < 500 && HouseAdMain.bitmapHashMap.isEmpty(); i++)
			Thread.sleep(10);
		HouseAdMain.showCrossPromotion();
		assertNull(shadowOf(game).getNextStartedActivity());
		// Lets that load end before load starts another on the same static state; a list holding
		// only MISSING loads no image, so again no screen starts.
		waitFor(() -> HouseAdMain.canShowAds);
		load(1, MISSING);
		HouseAdMain.showCrossPromotion();
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void exitDialogYesFinishesTheGameAndNoClosesIt() {
		HouseAdMain.initializeExitDialog(game);
		HouseAdMain.showExitDialog(game);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to exit?", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		assertFalse(game.isFinishing());
		HouseAdMain.showExitDialog(game);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(game.isFinishing());
	}

	/**
	 * Dry run keeps hits on the device while the SDK still logs each one under GAv4; the flag
	 * after demographics is always true here, and remarketingId may be null.
	 */
	void analytics(boolean demographics, String remarketingId) {
		GoogleAnalytics.getInstance(game).setDryRun(true);
		HouseAdMain.initializeGoogleAnalytics(game, "UA-1-1", demographics, true, remarketingId);
	}

	/**
	 * A hit matches when one GAv4 line holds the dry-run phrase and every part, in any order.
	 */
	boolean logged(String... parts) {
		return ShadowLog.getLogsForTag("GAv4").stream().anyMatch(
				log -> log.msg.contains("Would have sent hit") && Arrays.stream(parts).allMatch(log.msg::contains));
	}

	/** Waits for the analytics SDK to log, on its own thread, a hit holding every part. */
	boolean sent(String... parts) throws Exception {
		// waitFor returns without telling whether it timed out, so the check runs once more for
		// the result.
		waitFor(() -> logged(parts));
		return logged(parts);
	}

	@Test
	public void analyticsSetUpTurnsOnAdvertisingIdAndRemarketing() throws Exception {
		AdWordsAutomatedUsageReporter.enabledId = null;
		analytics(true, "AW-1234");
		assertEquals("AW-1234", AdWordsAutomatedUsageReporter.enabledId);
		HouseAdMain.logScreen("Setup");
		// With demographics on, the hit must carry an ate= field.
		assertTrue(sent("cd=Setup", "ate="));
	}

	@Test
	public void logScreenSendsAScreenView() throws Exception {
		analytics(false, null);
		HouseAdMain.logScreen("MainMenu");
		assertTrue(sent("cd=MainMenu", "t=screenview"));
	}

	@Test
	public void logEventSendsAnEvent() throws Exception {
		analytics(false, null);
		HouseAdMain.logEvent("Level", "Start");
		assertTrue(sent("t=event", "ec=Level", "ea=Start"));
	}

	@Test
	public void loginAppSendsAPurchase() throws Exception {
		analytics(false, null);
		HouseAdMain.loginApp("coins", "Coins", "Shop", 0.5f);
		assertTrue(sent("pa=purchase", "pr1id=coins", "tr=0.5", "cd=transaction"));
	}

	@Test
	public void withoutATrackerOnlyThePendingScreenIsSentOnceItExists() throws Exception {
		// Setting the private static tracker to null by reflection brings back the state before
		// any setup, since an earlier test may have made one.
		Field tracker = HouseAdMain.class.getDeclaredField("mainGoogleTracker");
		tracker.setAccessible(true);
		tracker.set(null, null);
		AdWordsAutomatedUsageReporter.enabledId = null;
		// These calls come before any tracker exists: only the screen is expected to be kept and
		// sent once analytics is set up, while the event and the purchase are lost.
		HouseAdMain.logEvent("Lost", "Event");
		HouseAdMain.loginApp("lost", "Lost", "Shop", 1f);
		HouseAdMain.logScreen("Pending");
		analytics(false, "AW1");
		assertTrue(sent("cd=Pending", "t=screenview"));
		assertFalse(logged("ea=Event") || logged("pr1id=lost") || logged("cd=Pending", "ate="));
		// Neither remarketing id, AW1 nor null, is expected to reach the usage reporter in this
		// sequence, and a Tracker Creation Failed line must appear under GSS Utils.
		assertNull(AdWordsAutomatedUsageReporter.enabledId);
		analytics(false, null);
		assertNull(AdWordsAutomatedUsageReporter.enabledId);
		assertTrue(ShadowLog.getLogsForTag("GSS Utils").stream().anyMatch(log -> log.msg.startsWith("Tracker Creation Failed")));
	}

	@Test
	public void plusOneButtonIsLaidOverTheGamePlacedShownHiddenAndResumed() throws Exception {
		// With the button field cleared, each of the four calls before initGoogleButton is
		// expected to log one line under GooglePlusButton.
		Field made = HouseAdMain.class.getDeclaredField("googleButton");
		made.setAccessible(true);
		made.set(null, null);
		HouseAdMain.setGooglePlusPosition(1, 2, 7);
		HouseAdMain.showGooglePlusButton(7);
		HouseAdMain.hide(7);
		HouseAdMain.refresh(7);
		assertEquals(4, ShadowLog.getLogsForTag("GooglePlusButton").size());
		String url = "https://play.google.com/store/apps/details?id=" + RED;
		// Id 7, size 1, annotation 2 and bottom gravity; from the main thread runOnUiThread runs
		// at once, so the button is already in the game's content.
		HouseAdMain.initGoogleButton(7, url, 1, 2, Gravity.BOTTOM);
		PlusOneButton button = game.findViewById(7);
		assertEquals(url, button.url);
		assertEquals(View.GONE, button.getVisibility());
		HouseAdMain.setGooglePlusPosition(10, 20, 7);
		FrameLayout.LayoutParams at = (FrameLayout.LayoutParams) button.getLayoutParams();
		assertEquals(Arrays.asList(Gravity.BOTTOM, 10, 20), Arrays.asList(at.gravity, at.leftMargin, at.topMargin));
		HouseAdMain.showGooglePlusButton(7);
		assertEquals(View.VISIBLE, button.getVisibility());
		HouseAdMain.hide(7);
		assertEquals(View.GONE, button.getVisibility());
		// Clearing the URL shows that refresh, and then opening the ad screen, initialize the
		// button again with it.
		button.url = null;
		HouseAdMain.refresh(7);
		assertEquals(url, button.url);
		button.url = null;
		load(1, RED);
		open(game);
		assertEquals(url, button.url);
	}

	@Test
	public void showMessageShowsAToast() {
		HouseAdMain.showMessage(game, "Saved");
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void appInvitesStartTheInviteScreenForAResult() {
		HouseAdMain.SendAppInvites(game, "Play with me", "Try it");
		ShadowActivity.IntentForResult invite = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(AppInviteInvitation.ACTION_APP_INVITE, invite.intent.getAction());
		assertEquals("Try it", invite.intent.getCharSequenceExtra("message"));
		assertEquals(0, invite.requestCode);
	}

	@Test
	public void readsTheGamesCocos2dxPreferencesOrNothing() throws Exception {
		String prefsPackage = "com.melvomex.prefstest";
		// The path is the package's app-private shared_prefs file; before it exists the call is
		// expected to return an empty result.
		File prefs = new File("/data/data/" + prefsPackage + "/shared_prefs/Cocos2dxPrefsFile.xml");
		assertEquals("", HouseAdMain.getCocos2DPrefsFile(prefsPackage));
		prefs.getParentFile().mkdirs();
		Files.writeString(prefs.toPath(), "<map>\n<int name=\"coins\" value=\"5\" />\n</map>");
		try {
			assertEquals("<map>\n<int name=\"coins\" value=\"5\" />\n</map>\n", HouseAdMain.getCocos2DPrefsFile(prefsPackage));
		} finally {
			// Deletes the file and then each parent while delete succeeds, which stops at the
			// first folder that is not empty.
			for (File made = prefs; made != null && made.delete(); made = made.getParentFile())
				;
		}
	}

	/**
	 * Registers an app that answers a plain-text ACTION_SEND, so the package manager can find it
	 * when the mail intent is built.
	 */
	ResolveInfo mailApp(String packageName, String name) {
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = packageName;
		app.activityInfo.name = name;
		shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), app);
		return app;
	}

	@Test
	public void feedbackEmailIsAimedAtGmailWhereInstalled() {
		mailApp("com.example.mail", "com.example.mail.Compose");
		HouseAdMain.sendEmail("Game", "com.melvomex.game", "3", "dev@example.com");
		// Without Gmail among the answering apps the intent names no component; once Gmail
		// answers, the intent is aimed at it.
		assertNull(shadowOf(game).getNextStartedActivity().getComponent());
		mailApp("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
		HouseAdMain.sendEmail("Game", "com.melvomex.game", "3", "dev@example.com");
		Intent mail = shadowOf(game).getNextStartedActivity();
		assertEquals("com.google.android.gm", mail.getComponent().getPackageName());
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Issues with Game", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("App Name: Game\nVersionCode: 3\nDevice Model: "));
		assertArrayEquals(new String[] { "dev@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}
}
