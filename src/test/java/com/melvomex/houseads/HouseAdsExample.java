/*
 * Runs the cross-promotion once end to end with settings from system properties, and holds the
 * helpers the tests share. waitFor polls while idling the main looper; open shows the promotion
 * and builds the HouseAdMain screen from the intent it started; view finds a screen view by
 * resource name; shown maps the displayed bitmap back to its package.
 */
package com.melvomex.houseads;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: a plain Activity does the game's part, under Robolectric. With the image host
 * running (python3 -m http.server 8000 --directory stubs):
 * mvn -q test -Dtest=HouseAdsExample -Dorientation=1 -Dpackages='pkgA*pkgB' -DimagesLink=http://localhost:8000/ads/
 */
@RunWith(RobolectricTestRunner.class)
public class HouseAdsExample {

	@Test
	public void run() throws Exception {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		// Each setting falls back to its default when its property is unset.
		HouseAdMain.initializeCrossPromo(game, Integer.getInteger("orientation", 1),
				System.getProperty("packages", "com.melvomex.redgame*com.melvomex.greengame*com.melvomex.bluegame"),
				System.getProperty("imagesLink", "http://localhost:8000/ads/"));
		waitFor(() -> HouseAdMain.canShowAds);
		HouseAdMain ad = open(game);
		System.out.println("Shown: " + shown(ad));
		view(ad, "bgimageview").performClick();
		System.out.println("Store link started: " + shadowOf(game).getNextStartedActivity().getData());
		ad = open(game);
		System.out.println("Next opening shows: " + shown(ad));
		view(ad, "houseadclosebutton").performClick();
		System.out.println("Closed by the close button: " + ad.isFinishing());
	}

	/**
	 * Up to 500 rounds of idling the main looper and sleeping 10 ms, about 5 s; on timeout it
	 * returns quietly and callers check again.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Shows the cross-promotion and opens the HouseAdMain screen that it started. */
	static HouseAdMain open(Activity game) {
		HouseAdMain.showCrossPromotion();
		Intent started = shadowOf(game).getNextStartedActivity();
		assertNotNull("no screen started: is the image host running?", started);
		// setup() takes the screen built from the started intent through create, start and resume.
		return Robolectric.buildActivity(HouseAdMain.class, started).setup().get();
	}

	static View view(Activity ad, String id) {
		return ad.findViewById(ad.getResources().getIdentifier(id, "id", ad.getPackageName()));
	}

	/** The package whose image the screen shows. */
	static String shown(HouseAdMain ad) {
		Bitmap image = ((BitmapDrawable) ((ImageView) view(ad, "bgimageview")).getDrawable()).getBitmap();
		// Matches by identity, so the view must hold the very Bitmap stored in the map; null when
		// none matches.
		for (Map.Entry<String, Bitmap> loaded : HouseAdMain.bitmapHashMap.entrySet())
			if (loaded.getValue() == image)
				return loaded.getKey();
		return null;
	}
}
