package com.norlalia.Other;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlalia.R;

/**
 * A message with one button at the bottom of a screen
 */
public class MessageBar {

	/**
	 * Button listener
	 */
	public interface OnMessageClickListener {
		/**
		 * Callback, when the bar hides
		 */
		public void onMessageClick();
	}

	/* How long a bar that may finish stays on screen */
	private static final long HIDE_DELAY = 4000;

	private final Activity activity;
	private final boolean noFinish;

	/**
	 * @param activity
	 * @param noFinish true keeps the bar until its button is tapped
	 */
	public MessageBar(Activity activity, boolean noFinish) {
		this.activity = activity;
		this.noFinish = noFinish;
	}

	/**
	 * Show the bar over the activity's content
	 * 
	 * @param message
	 * @param button
	 * @param icon drawable resource, or -1 for none
	 * @param listener may be null
	 */
	public void show(String message, String button, int icon, final OnMessageClickListener listener) {
		final ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		final View bar = activity.getLayoutInflater().inflate(R.layout.messagebar, content, false);
		((TextView) bar.findViewById(R.id.mbMessage)).setText(message);
		TextView buttonView = (TextView) bar.findViewById(R.id.mbButton);
		buttonView.setText(button);
		ImageView iconView = (ImageView) bar.findViewById(R.id.mbIcon);
		if (icon == -1) {
			iconView.setVisibility(View.GONE);
		} else {
			iconView.setImageResource(icon);
		}
		final Runnable hide = new Runnable() {
			@Override
			public void run() {
				if (bar.getParent() != null) {
					content.removeView(bar);
					if (listener != null) {
						listener.onMessageClick();
					}
				}
			}
		};
		buttonView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hide.run();
			}
		});
		content.addView(bar);
		if (!noFinish) {
			bar.postDelayed(hide, HIDE_DELAY);
		}
	}
}
