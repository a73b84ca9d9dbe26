// Stand-in for the Google+ +1 button (play-services-plus is not served): a plain button with the
// word "+1" that keeps the URL it was initialized with.
package com.google.android.gms.plus;

import android.content.Context;
import android.widget.Button;

public class PlusOneButton extends Button {

	public String url;

	public PlusOneButton(Context context, int size, int annotation) {
		super(context);
		setText("+1");
	}

	public void initialize(String url, int activityRequestCode) {
		this.url = url;
	}
}
