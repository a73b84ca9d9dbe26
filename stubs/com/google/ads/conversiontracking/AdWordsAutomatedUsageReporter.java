// Stand-in for AdWords conversion tracking, an ad service that no registry serves: it only
// records the id that automated usage reporting was turned on for.
package com.google.ads.conversiontracking;

import android.content.Context;

public class AdWordsAutomatedUsageReporter {

	public static String enabledId;

	public static void enableAutomatedUsageReporting(Context context, String id) {
		enabledId = id;
	}
}
