/*
 * Builds the popup_simple layout with its two texts and picks the tap action each time the view is
 * created, so the same SimplePopup can be shown again.
 */
package com.dravania.sharelens.ui;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dravania.sharelens.R;

/**
 * A title and a subtitle. A tap runs the given listener; without one, a tap closes the popup.
 */
public class SimplePopup extends Popup {
	private String title;
	private View.OnClickListener onClick;
	private String subtitle;

	public SimplePopup(String title, View.OnClickListener onClick, String subtitle) {
		this.title = title;
		this.onClick = onClick;
		this.subtitle = subtitle;
	}

	@Override
	public View createView(LayoutInflater inflater, final UiController uiController) {
		// Inflated without a parent; UiController.popup adds it to popupLayout afterwards.
		View view = inflater.inflate(R.layout.popup_simple, null);
		((TextView) view.findViewById(R.id.textView1)).setText(title);
		((TextView) view.findViewById(R.id.textView2)).setText(subtitle);
		if (onClick != null) {
			view.setOnClickListener(onClick);
		} else {
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// This click runs on the UI thread, so the new Handler posts there; delay 0
					// closes the popup on the next loop pass, and only if it is still the current
					// one.
					uiController.closeCurrentPopup(new Handler(), 0);
				}
			});
		}
		return view;
	}
}
