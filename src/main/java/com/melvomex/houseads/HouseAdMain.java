/*
 * Static helpers for a host app: a full-screen cross-promotion screen showing downloaded images
 * for other package names, Google Analytics screen, event and purchase logging, a prebuilt exit
 * dialog, app invites, a support email and a reader for a Cocos2d-x preferences file. Most state
 * sits in static fields shared by these helpers and the activity instance, and `context` holds the
 * last Activity passed to initializeCrossPromo or initializeGoogleAnalytics. The promotion path
 * runs in order: initializeCrossPromo splits the package list, drops installed packages and starts
 * ImageLoading, which fills bitmapHashMap and loadedPackages and then sets canShowAds. Only after
 * that does showCrossPromotion launch this activity, whose onCreate shows the image at
 * currentAdIndex. initializeExitDialog must run before showExitDialog, and the button methods only
 * log until initGoogleButton has run.
 */
package com.melvomex.houseads;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.ads.conversiontracking.AdWordsAutomatedUsageReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.google.android.gms.appinvite.AppInviteInvitation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

public class HouseAdMain extends Activity {

	/**
	 * Candidate package names in the order given, without duplicates; later calls add to the list,
	 * and installed packages are removed on each initialization.
	 */
	public static ArrayList<String> AdPackages = new ArrayList<String>();
	/**
	 * A value of 1 selects the landscape layout and the "Landscape/" image folder; any other value
	 * selects portrait.
	 */
	public static int Current_ScreenOrientation;
	/**
	 * Package name to bitmap; replaced by a new empty map on each initializeCrossPromo and filled
	 * from the background task.
	 */
	static HashMap<String, Bitmap> bitmapHashMap;
	/**
	 * Index into loadedPackages of the ad to show; the close and image taps advance it, and
	 * onCreate wraps it, e.g. with 3 loaded ads an index of 3 becomes 0.
	 */
	static int currentAdIndex = 0;
	/**
	 * Packages whose image downloaded, in download order, so every index here is a key of
	 * bitmapHashMap.
	 */
	static ArrayList<String> loadedPackages;
	static SharedPreferences.Editor SharedPrefseditor;
	static SharedPreferences sharedpreferences;
	static String mpackage;
	ImageView adCloseButton;
	ImageView bgImage;
	/**
	 * Installed packages whose names match the house prefixes; these are removed from AdPackages.
	 */
	static ArrayList<String> ArrInstalledHomeApps = new ArrayList<String>();
	/**
	 * Stays false until ImageLoading finishes, which keeps showCrossPromotion from opening the
	 * screen early.
	 */
	public static boolean canShowAds = false;
	/**
	 * Base URL plus the orientation folder; each image is fetched from imagesLink + package +
	 * ".png".
	 */
	static String imagesLink = "";
	static Activity context;
	/**
	 * Built by initializeExitDialog and shown by showExitDialog.
	 */
	static AlertDialog.Builder bld;
	private static GooglePlusButton googleButton;
	/**
	 * Screen name kept by logScreen while no tracker exists, replayed by
	 * initializeGoogleAnalytics.
	 */
	private static String nullScreenNameforLogging;
	private static boolean logScreenDuetoNullAnalyticsObj = false;
	private static Tracker mainGoogleTracker;

	/**
	 * Replaces any earlier button and passes `context`, so one of the initialize methods must have
	 * set it first.
	 */
	public static void initGoogleButton(int buttonViewID, String screenName,
			int size, int annotation, int gravity) {
		Log.d("GooglePlusButton", "created: " + buttonViewID + " URL:"
				+ screenName + " Size:" + size + " annotion:" + annotation);
		googleButton = new GooglePlusButton(buttonViewID, screenName, size,
				annotation, context);
		setGooglePlusButtonGravity(gravity, buttonViewID);
	}

	private static void setGooglePlusButtonGravity(int gravity, int buttonViewID) {
		if (googleButton != null) {
			googleButton.setGravity(gravity);
		} else
			Log.d("GooglePlusButton", "GoogleButton is Null when Setting Gravity.");
	}

	/**
	 * These button methods act on the single button from the latest initGoogleButton; the id
	 * argument does not choose a button.
	 */
	public static void setGooglePlusPosition(int x, int y, int buttonViewID) {
		if (googleButton != null) {
			googleButton.SetPosition(x, y);
		} else
			Log.d("GooglePlusButton", "GoogleButton is Null when Setting Position.");
	}

	public static void showGooglePlusButton(int buttonViewID) {
		if (googleButton != null) {
			googleButton.Show();
		} else
			Log.d("GooglePlusButton", "GoogleButton is Null when Calling Show.");
	}

	public static void hide(int buttonViewID) {
		if (googleButton != null) {
			googleButton.Hide();
		} else
			Log.d("GooglePlusButton", "GoogleButton is Null when Calling Hide.");
	}

	public static void refresh(int buttonViewID) {
		if (googleButton != null) {
			googleButton.Refresh();
		} else
			Log.d("GooglePlusButton", "GoogleButton is Null when Calling Reresh.");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (googleButton != null)
			googleButton.resume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Layouts, views and animations are looked up by name with getIdentifier against the host
		// package, so those resource names must exist there.
		if (Current_ScreenOrientation == 1) {
			setContentView(context.getResources().getIdentifier(
					"houseadxml_land", "layout", context.getPackageName()));
		} else {
			setContentView(context.getResources().getIdentifier(
					"houseadxml_pot", "layout", context.getPackageName()));
		}

		bgImage = (ImageView) findViewById(context.getResources()
				.getIdentifier("bgimageview", "id", context.getPackageName()));
		// Wraps the index after the last ad has been passed.
		if (currentAdIndex > loadedPackages.size() - 1) {
			currentAdIndex = 0;
		}
		bgImage.setImageBitmap(bitmapHashMap.get(loadedPackages
				.get(currentAdIndex)));
		adCloseButton = (ImageView) findViewById(context.getResources()
				.getIdentifier("houseadclosebutton", "id",
						context.getPackageName()));
		adCloseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Advancing before finish makes the next launch show the next ad.
				currentAdIndex++;
				finish();
				overridePendingTransition(
						context.getResources().getIdentifier("slide_in_left",
								"anim", context.getPackageName()),
						context.getResources().getIdentifier("slide_out_left",
								"anim", context.getPackageName()));

			}
		});

		bgImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Store search link used when AdPackages is empty; otherwise the details page of
				// the current ad's package is opened.
				Uri marketLink = Uri
						.parse("market://search?q=pub:Sample+Dev+Company");
				if (AdPackages != null) {
					if (AdPackages.size() > 0) {
						if (AdPackages.get(0) != null) {
							marketLink = Uri.parse("market://details?id="
									+ loadedPackages
											.get(currentAdIndex));
							// The index moves on only when the details link was used, so the next
							// launch shows another ad.
							currentAdIndex++;

						}
					}
				}
				context.startActivity(new Intent(Intent.ACTION_VIEW,
						marketLink));
				finish();
				overridePendingTransition(
						context.getResources().getIdentifier("slide_in_left",
								"anim", context.getPackageName()),
						context.getResources().getIdentifier("slide_out_left",
								"anim", context.getPackageName()));

			}
		});
		// The progress dialog is shown for one second, then cancelled by a runnable posted on this
		// thread's Handler.
		final ProgressDialog progress = new ProgressDialog(this);
		progress.show();
		Runnable progressRunnable = new Runnable() {
			public void run() {
				progress.cancel();
			}
		};
		Handler pdCanceller = new Handler();
		pdCanceller.postDelayed(progressRunnable, 1000);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with the same slide animation as the close button; false is returned
		// without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(
					context.getResources().getIdentifier("slide_in_left",
							"anim", context.getPackageName()), context
							.getResources().getIdentifier("slide_out_left",
									"anim", context.getPackageName()));
		}
		return false;
	}

	// Collects the installed house apps so they are not promoted again.
	public static void getInstalledPackages() {
		// Clearing first keeps repeated calls from adding duplicates.
		ArrInstalledHomeApps.clear();
		List<ApplicationInfo> packages = context.getPackageManager()
				.getInstalledApplications(PackageManager.GET_META_DATA);

		for (ApplicationInfo packageInfo : packages) {

			// contains matches the text anywhere in the name, not only as a prefix.
			if (packageInfo.packageName.contains("com.ten")
					|| packageInfo.packageName.contains("com.tl")
					|| packageInfo.packageName.contains("com.melvomex")
					|| packageInfo.packageName.contains("com.tgp")) {
				ArrInstalledHomeApps.add(packageInfo.packageName);
			}
		}
	}

	public static void showCrossPromotion() {
		if (bitmapHashMap != null) {
			// The screen opens only when at least one image loaded and the loading task has
			// finished.
			if (bitmapHashMap.size() > 0 && canShowAds) {
				Intent myIntent = new Intent(context, HouseAdMain.class);
				context.startActivity(myIntent);
				context.overridePendingTransition(context.getResources()
						.getIdentifier("push_up_in", "anim",
								context.getPackageName()), context
						.getResources().getIdentifier("push_up_out",
								"anim", context.getPackageName()));

			} else {
				if (bitmapHashMap.size() == 0) {
					log("No Images to Load Size Zero.");
				} else
					log("Images are not Loading Yet.Cannot show House Ads.");
			}
		}
	}

	public static void initializeCrossPromo(Activity activity,
			int screenOrientation, String adPackagesArray, String imagesLnk) {
		imagesLink = imagesLnk;
		Current_ScreenOrientation = screenOrientation;
		// E.g. imagesLnk "X/" with orientation 1 gives "X/Landscape/"; the base is expected to end
		// with a slash.
		if (Current_ScreenOrientation == 1) {

			imagesLink += "Landscape/";
		} else {
			imagesLink += "Portrait/";
		}
		if (adPackagesArray != null) {
			// Splits on '*': "a.b*c.d" yields two packages; StringTokenizer skips empty tokens,
			// and repeats are added once.
			StringTokenizer st = new StringTokenizer(adPackagesArray, "*");
			while (st.hasMoreElements()) {
				String s = st.nextElement().toString();
				if (!AdPackages.contains(s)) {
					AdPackages.add(s);
				}
			}
		}

		// The image map, the order list and canShowAds are reset on each call, so images are
		// fetched again and the screen waits for them.
		canShowAds = false;
		bitmapHashMap = new HashMap<String, Bitmap>();
		// context must be set before getInstalledPackages, which uses its PackageManager.
		context = activity;
		getInstalledPackages();

		for (int i = 0; i < ArrInstalledHomeApps.size(); i++) {
			AdPackages.remove(ArrInstalledHomeApps.get(i));
		}

		loadedPackages = new ArrayList<String>();
		// The argument is ignored; the task reads AdPackages and imagesLink from the static
		// fields.
		ImageLoading imgLoading = new ImageLoading();
		imgLoading.execute("");

	}

	static public void initializeExitDialog(final Activity act) {

		// The builder is made on the UI thread; "Yes" finishes the given activity and "No" only
		// dismisses.
		act.runOnUiThread(new Runnable() {
			public void run() {
				bld = new AlertDialog.Builder(act);
				bld.setMessage("Do you want to exit?");
				bld.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								act.finish();
							}
						});
				bld.setNegativeButton("No", null);
			}
		});

	}

	static public void showExitDialog(Activity act) {
		act.runOnUiThread(new Runnable() {
			public void run() {
				bld.show();
			}
		});
	}

	static public void initializeGoogleAnalytics(Activity activity,
												 String GoogleAnalyticsID, boolean demographics,
												 boolean enableRemarketing, String remarketingTrackingID) {
		try {
			context = activity;

			// A fresh map on each call means getTracker builds a new tracker for the ID passed
			// now.
			mTrackers = new HashMap<TrackerName, Tracker>();

			mainGoogleTracker = getTracker(TrackerName.APP_TRACKER,
					GoogleAnalyticsID);

			if (demographics) {
				mainGoogleTracker.enableAdvertisingIdCollection(true);
				log("The feature is Enabled..");
			} else {
				log("The feature is disabled..");
			}

			// The ID must be longer than 3 characters; a null ID with remarketing on throws, and
			// the catch below logs it.
			if (enableRemarketing && remarketingTrackingID.length() > 3) {
				AdWordsAutomatedUsageReporter.enableAutomatedUsageReporting(
						context, remarketingTrackingID);
				log("Google Tag is Enabled.");
			} else {
				log("Google Tag is Disabled.");
			}

			// Only the last screen name logged before the tracker existed is replayed, once.
			if (logScreenDuetoNullAnalyticsObj) {
				logScreenDuetoNullAnalyticsObj = false;
				logScreen(nullScreenNameforLogging);
			}
			log("Tracker Successfully Created.");
		} catch (Exception e) {
			log("Tracker Creation Failed with Error::" + e.toString());
		}
	}

	private static HashMap<TrackerName, Tracker> mTrackers;

	/**
	 * Only APP_TRACKER is requested in this class.
	 */
	private enum TrackerName {
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER,
	}

	/**
	 * Caches one tracker per name; PROPERTY_ID is used only when that name has no tracker yet, and
	 * each new tracker reports uncaught exceptions.
	 */
	synchronized static Tracker getTracker(TrackerName trackerId,
										   String PROPERTY_ID) {

		if (!mTrackers.containsKey(trackerId)) {
			GoogleAnalytics analytics = GoogleAnalytics
					.getInstance(context.getApplicationContext());
			Tracker t = analytics.newTracker(PROPERTY_ID);
			t.enableExceptionReporting(true);
			mTrackers.put(trackerId, t);

		}
		return mTrackers.get(trackerId);
	}

	public static void logScreen(String screenName) {
		try {
			if (mainGoogleTracker != null) {

				mainGoogleTracker.setScreenName(screenName);
				mainGoogleTracker.send(new HitBuilders.ScreenViewBuilder()
						.build());
				log("Screen Logging Success");
			} else if (mainGoogleTracker == null) {
				// Remember the screen so it is logged once the tracker exists.
				logScreenDuetoNullAnalyticsObj = true;
				nullScreenNameforLogging = screenName;
			}
		} catch (Exception e) {
			log("Screen Logging Failed with Error::" + e.toString());
		}

	}

	/**
	 * Unlike logScreen, an event sent while the tracker is null is dropped without a log line.
	 */
	public static void logEvent(String category, String action) {
		try {
			if (mainGoogleTracker != null) {
				mainGoogleTracker.send(new HitBuilders.EventBuilder()
						.setCategory(category).setAction(action).build());
				log("Event Logging Success");
			}
		} catch (Exception e) {
			log("Event Logging Failed with Error::" + e.toString());
		}

	}

	/**
	 * Builds a purchase hit with quantity 1, revenue equal to Price, zero tax and shipping, and
	 * inAppID as both product and transaction id.
	 */
	public static void loginApp(String inAppID, String Name, String Category,
								float Price) {
		Product product = new Product().setId(inAppID).setName(Name)
				.setCategory(Category).setBrand("Google").setPrice(Price)
				.setQuantity(1);

		ProductAction productAction = new ProductAction(
				ProductAction.ACTION_PURCHASE).setTransactionId(inAppID)
				.setTransactionAffiliation("Google Play Store")
				.setTransactionRevenue(Price).setTransactionTax(0.0)
				.setTransactionShipping(0.0);

		HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
				.addProduct(product).setProductAction(productAction);
		try {

			if (mainGoogleTracker != null) {
				mainGoogleTracker.setScreenName("transaction");
				mainGoogleTracker.send(builder.build());
				log("inApp Loged Successfuly.");
			} else {
				log("inApp Logging Failed with Error::mainGoogleTracker is Null");
			}

		} catch (Exception e) {
			log("inApp Logging Failed with Error::" + e.toString());
		}
	}

	public static void showMessage(Activity act, String message) {
		Toast.makeText(act, message, Toast.LENGTH_SHORT).show();
	}

	public static void SendAppInvites(Activity act, String invitationTitle,
									  String Message) {
		Intent intent = new AppInviteInvitation.IntentBuilder(invitationTitle).setMessage(Message).setCustomImage(Uri.parse("https://www.google.com/images/branding/googlelogo/2x/googlelogo_color_272x92dp.png")).setCallToActionText("Install").build();
		// Request code 0; the result arrives in act's onActivityResult.
		act.startActivityForResult(intent, 0);
	}

	public static void log(String msg) {
		Log.d("GSS Utils", msg);
	}

	/**
	 * Downloads one image per package not yet in the map; a failed download is logged and skipped,
	 * so 4 packages with one failure leave 3 entries and indices 0 to 2.
	 */
	static class ImageLoading extends
			AsyncTask<String, Void, HashMap<String, Bitmap>> {
		@Override
		protected HashMap<String, Bitmap> doInBackground(String... urls) {
			log("AsyncTask Call Started..");
			for (int i = 0; i < AdPackages.size(); i++) {
				if (!bitmapHashMap.containsKey(AdPackages.get(i))) {
					try {
						InputStream in = new java.net.URL(imagesLink
								+ AdPackages.get(i) + ".png").openStream();

						// decodeStream returns null for data it cannot decode, and that null is
						// still stored and listed.
						Bitmap image = BitmapFactory.decodeStream(in);
						in.close();
						bitmapHashMap.put(AdPackages.get(i), image);
						loadedPackages.add(AdPackages.get(i));
						log("Image Loaded");
					} catch (Exception e) {
						log("Error While Fetching Data::" + e.getMessage());
						e.printStackTrace();
					}

				}
			}
			return bitmapHashMap;
		}

		@Override
		protected void onPostExecute(HashMap<String, Bitmap> imagesMap) {
			log("onPoseExecute with images  Loaded. " + imagesMap.size());
			// Set even when nothing loaded; showCrossPromotion also checks the map size.
			canShowAds = true;
		}
	}

	/**
	 * Reads the host's Cocos2d-x preferences file line by line, ending each with '\n'; on
	 * IOException it logs and returns what was read, empty if the file is missing.
	 */
	static public String getCocos2DPrefsFile(String mPackageName) {
		File file = new File("/data/data/" + mPackageName + "/shared_prefs/",
				"Cocos2dxPrefsFile.xml");
		StringBuilder text = new StringBuilder();
		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;
			while ((line = br.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
			br.close();
		} catch (IOException e) {
			Log.d("GSS Utils", e.toString());
		}
		return text.toString();
	}

	static public void sendEmail(String appName, String appPackage,
								 String version, String sendToEmail) {
		// The body carries the app name, version and device model, maker and OS release for the
		// report.
		String body = "App Name: " + appName + "\nVersionCode: " + version
				+ "\nDevice Model: " + android.os.Build.MODEL
				+ "\nDevice Manufacture: " + android.os.Build.MANUFACTURER
				+ "\nDevice OS version: " + android.os.Build.VERSION.RELEASE;
		String[] emailAddressList = { sendToEmail };
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, "Issues with " + appName);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		intent.putExtra(Intent.EXTRA_EMAIL, emailAddressList);
		PackageManager pm = context.getPackageManager();
		// When several activities match, the last one that qualifies wins.
		List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);
		ResolveInfo best = null;
		// Prefer the Gmail app when it is installed.
		for (final ResolveInfo info : matches)
			if (info.activityInfo.packageName.endsWith(".gm")
					|| info.activityInfo.name.toLowerCase().contains("gmail"))
				best = info;
		// With no preferred match the intent stays implicit and the system picks the handler.
		if (best != null)
			intent.setClassName(best.activityInfo.packageName,
					best.activityInfo.name);
		context.startActivity(intent);
	}
}
