package com.melvomex.houseads;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.plus.PlusOneButton;

/**
 * One +1 button laid over the activity's content, hidden until Show. The game calls from its own
 * thread, so each change runs on the activity's UI thread, in the order of the calls.
 */
public class GooglePlusButton {

	private static final int PLUS_ONE_REQUEST_CODE = 0;
	private final Activity activity;
	private final String url;
	private final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.WRAP_CONTENT,
			FrameLayout.LayoutParams.WRAP_CONTENT);
	private PlusOneButton button;

	public GooglePlusButton(final int buttonViewID, String url,
			final int size, final int annotation, final Activity activity) {
		this.activity = activity;
		this.url = url;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				button = new PlusOneButton(activity, size, annotation);
				button.setId(buttonViewID);
				button.setVisibility(View.GONE);
				activity.addContentView(button, params);
			}
		});
		Refresh();
	}

	public void setGravity(final int gravity) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				params.gravity = gravity;
				button.setLayoutParams(params);
			}
		});
	}

	public void SetPosition(final int x, final int y) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				params.setMargins(x, y, 0, 0);
				button.setLayoutParams(params);
			}
		});
	}

	public void Show() {
		setVisibility(View.VISIBLE);
	}

	public void Hide() {
		setVisibility(View.GONE);
	}

	private void setVisibility(final int visibility) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				button.setVisibility(visibility);
			}
		});
	}

	// A +1 button is initialized again with its URL on each resume of the activity.
	public void Refresh() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				button.initialize(url, PLUS_ONE_REQUEST_CODE);
			}
		});
	}

	public void resume() {
		Refresh();
	}
}
