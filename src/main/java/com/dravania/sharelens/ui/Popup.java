/*
 * createView runs on the UI thread inside UiController.popup, once each time the popup is shown;
 * the controller is passed in so the view can close itself.
 */
package com.dravania.sharelens.ui;

import android.view.LayoutInflater;
import android.view.View;

/**
 * Content for the main screen's popup area. UiController.popup adds the view built here to
 * popupLayout and takes it away again when the popup closes.
 */
public abstract class Popup {
	public abstract View createView(LayoutInflater inflater, UiController uiController);
}
