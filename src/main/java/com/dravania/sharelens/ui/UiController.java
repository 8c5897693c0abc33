/*
 * Every view change is posted with runOnUiThread or the activity's handler, while bookkeeping such
 * as counting nodes or rotating bitmaps runs on the calling thread. Popups share one slot: popup
 * replaces what is shown unless a higher priority holds it, and closeCurrentPopup removes only the
 * view that was current when it was called. Drawer rows and texts go through DrawerAdapter and the
 * activity, frames and thumbnails are turned upright before display, and lens options are written
 * to the default SharedPreferences under the keys updateShootModeGlyph reads.
 */
package com.dravania.sharelens.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dravania.camera.controls.PreviewTopControl;
import com.dravania.sharelens.ChordController;
import com.dravania.sharelens.R;
import com.dravania.sharelens.ServerState;
import com.dravania.sharelens.activities.MainActivity;
import com.dravania.sharelens.activities.SetupShareActivity;
import com.dravania.sharelens.adapter.DrawerAdapter;
import com.dravania.sharelens.adapter.DrawerItemType;
import com.dravania.sharelens.billing.BillingFactory;
import com.dravania.sharelens.billing.OnPurchaseActionListener;
import com.dravania.sharelens.net.gson.ShotNotify;
import com.dravania.sharelens.util.JoinedNodeIteratorCallback;
import com.dravania.sharelens.util.ReceivedFrameCallback;

/**
 * The main screen's views beside the drawer list: popups, drawer texts, the remote lens view, the
 * focus indicator, the last photo, the lens options and the delayed shot. Chord and the camera call
 * it from other threads, so view work is handed to the UI thread.
 */
public class UiController implements ReceivedFrameCallback {

	private DrawerAdapter drawerAdapter;
	private MainActivity activity;
	private ChordController chordController;
	private Handler handler;

	/**
	 * View now in popupLayout, or null once closed; popup and the close runnables read and write
	 * it on the UI thread.
	 */
	private View currentPopup;
	/**
	 * Priority of currentPopup; only meaningful while currentPopup is not null.
	 */
	private int currentPopupPriority;
	/**
	 * Starts at construction time, so the time since the last frame counts from then until a frame
	 * arrives.
	 */
	private long lastRemoteFrame = System.currentTimeMillis();
	private Bitmap lastPhotoThumb;
	/**
	 * Created on the first focus start and kept in the frame for later calls.
	 */
	private PreviewTopControl focusIndicator;

	public UiController(DrawerAdapter drawerAdapter, MainActivity activity, ChordController chordController) {
		this.drawerAdapter = drawerAdapter;
		this.activity = activity;
		this.chordController = chordController;
		this.handler = activity.getHandler();
	}

	/**
	 * Shows the popup in popupLayout unless one with a higher priority is still showing. A positive
	 * duration closes it after that many ms; -1 keeps it until it is closed.
	 */
	public void popup(final Popup popup, final int priority, final int durationMs) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Equal or higher priority replaces the current popup. Example: with a priority-5
				// popup showing, another 5 replaces it, while notifyServerChanged's priority 1 is
				// dropped.
				if (currentPopup != null && currentPopupPriority > priority) {
					return;
				}
				ViewGroup layout = (ViewGroup) activity.findViewById(R.id.popupLayout);
				// Clears the previous popup's view, so only one is ever in the layout.
				layout.removeAllViews();
				currentPopup = popup.createView(activity.getLayoutInflater(), UiController.this);
				currentPopupPriority = priority;
				layout.addView(currentPopup);
				// Zero or -1 leaves the popup until something closes it.
				if (durationMs > 0) {
					closeCurrentPopup(handler, durationMs);
				}
			}
		});
	}

	/**
	 * Closes the popup showing now after the delay; a popup shown meanwhile stays.
	 */
	public void closeCurrentPopup(Handler h, int delayMs) {
		// The view is captured now, on the calling thread, so a popup shown before the delay ends
		// is not removed. Example: A is shown for 5000 ms and B replaces it at 1000 ms; at 5000 ms
		// A's runnable sees B is current and leaves it.
		final View popupView = currentPopup;
		h.postDelayed(new Runnable() {
			public void run() {
				if (popupView != null && popupView == currentPopup) {
					((ViewGroup) activity.findViewById(R.id.popupLayout)).removeView(popupView);
					currentPopup = null;
				}
			}
		}, delayMs);
	}

	/**
	 * Shared listener that closes the current popup at once on the activity's handler.
	 */
	private View.OnClickListener closeOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			closeCurrentPopup(handler, 0);
		}
	};

	public void popupNotSharedMessage() {
		popup(new SimplePopup(activity.getString(R.string.notshared), new View.OnClickListener() {
			public void onClick(View v) {
				closeCurrentPopup(handler, 0);
				// The popup is closed before the setup screen opens, so it is gone on return.
				activity.startActivity(new Intent(activity, SetupShareActivity.class));
			}
		}, activity.getString(R.string.tap_to_share)), 5, 5000);
	}

	public void popupFirstShareComplete() {
		popup(new Popup() {
			public View createView(LayoutInflater inflater, UiController uiController) {
				View view = inflater.inflate(R.layout.welldone, null);
				view.setOnClickListener(closeOnClick);
				return view;
			}
		}, 5, 5000);
	}

	/**
	 * The lite version shows the upgrade button; a tap on it tells why to upgrade.
	 */
	public void notifyUpgradeMessage() {
		// Full-version users never see the button.
		if (activity.getBillingHelper().isFullVersionEnabled()) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			public void run() {
				View upgrade = activity.findViewById(R.id.upgradenowmain);
				upgrade.setVisibility(View.VISIBLE);
				upgrade.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						popupWhyUpgrade();
					}
				});
			}
		});
	}

	public void popupWhyUpgrade() {
		popup(new Popup() {
			public View createView(LayoutInflater inflater, UiController uiController) {
				View view = inflater.inflate(R.layout.whyupgrade, null);
				view.findViewById(R.id.dismissButton).setOnClickListener(closeOnClick);
				view.findViewById(R.id.upgradenow).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						closeCurrentPopup(handler, 0);
						activity.getBillingApi().startPurchase(activity, BillingFactory.SKU_BASICUPGRADE, new OnPurchaseActionListener() {
							public void onPurchase(boolean success, String itemName) {
								if (success) {
									activity.getBillingApi().requestPurchasedItems();
									// Priority 20 outranks every other popup here except the
									// delayed-shot countdown, so the thanks shows over almost
									// anything.
									popup(new SimplePopup(activity.getString(R.string.thankyou), null, activity.getString(R.string.forusingsharelens)), 20, 5000);
								}
							}
						});
					}
				});
				return view;
			}
		}, 15, -1);
	}

	/**
	 * Row 2 tells whether this lens is shared, row 5 how many lenses are nearby and shared.
	 */
	public void onShareAndOnlineStateChange() {
		// Counts are taken on the calling thread and only the text update is posted; the array
		// lets the anonymous callback increment values a final local would not allow.
		final boolean shared = chordController.getServerState() == ServerState.ON;
		// counts[0] is joined nodes, counts[1] those whose server state is ON.
		final int[] counts = new int[2];
		chordController.forEachJoinedNode(new JoinedNodeIteratorCallback() {
			public void node(ChordController.JoinedNode node) {
				counts[0]++;
				if (node.getServerState() == ServerState.ON) counts[1]++;
			}
		});
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Resources res = activity.getResources();
				activity.setDrawerItemText(res.getString(shared ? R.string.shared : R.string.notshared), 2);
				// Zero uses its own string; other counts go through plurals. Example: 3 nodes with
				// 1 sharing gives the plural texts for 3 and for 1, joined with ", ".
				String nearby = counts[0] == 0 ? res.getString(R.string.zero_nearby) : res.getQuantityString(R.plurals.nearbydevices, counts[0], counts[0]);
				String sharing = counts[1] == 0 ? res.getString(R.string.zero_share) : res.getQuantityString(R.plurals.nearbyshared, counts[1], counts[1]);
				activity.setDrawerItemText(nearby + ", " + sharing, 5);
			}
		});
	}

	/**
	 * Redraws the drawer for the new state; sharing turned off stops the server.
	 */
	public void onServerStateChanged() {
		// Turning sharing off also stops the server before the drawer texts are refreshed.
		if (chordController.getServerState() == ServerState.OFF) {
			chordController.stopServer();
		}
		onShareAndOnlineStateChange();
	}

	/**
	 * The remote row goes above the click rows that follow the nearby section.
	 */
	public void nodeAdded(final String name, final String screenName, final boolean announce) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// sub is the number of CLICKITEM rows in the drawer, counted just before the
				// remote row is added.
				int sub = 0;
				for (int i = 0; i < drawerAdapter.getCount(); i++) {
					if (drawerAdapter.getItem(i).getType() == DrawerItemType.CLICKITEM) sub++;
				}
				drawerAdapter.addRemoteNode(name, screenName, activity.createNodeClickListener(name), sub);
				// ChordListener passes true only when the node's previous state was not ON, so
				// repeated states do not pop up again.
				if (announce) {
					popup(new Popup() {
						public View createView(LayoutInflater inflater, UiController uiController) {
							View view = inflater.inflate(R.layout.popup_thumb, null);
							((TextView) view.findViewById(R.id.nodetext)).setText(screenName);
							// Tagged "node_" plus the node name, so the view can be found by that
							// tag.
							view.findViewById(R.id.popupThumb).setTag("node_" + name);
							view.setOnClickListener(closeOnClick);
							return view;
						}
					}, 5, 3000);
				}
			}
		});
		// Counts are refreshed outside the posted runnable; they come from ChordController, not
		// from the drawer rows.
		onShareAndOnlineStateChange();
	}

	public void nodeRemoved(final String name) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				drawerAdapter.removeRemoteNode(name);
			}
		});
		onShareAndOnlineStateChange();
	}

	public void removeAllRemoteNodes() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				drawerAdapter.removeAllRemoteNodes();
			}
		});
		onShareAndOnlineStateChange();
	}

	public void thumbReceived(String node, Bitmap bitmap, int rotation) {
		// Rotation runs on the caller's thread; the drawer and the activity receive the same
		// upright bitmap.
		Bitmap upright = upright(bitmap, rotation);
		drawerAdapter.thumbReceived(node, upright);
		activity.notifyNewThumb(node, upright);
	}

	/**
	 * Frames come in the sensor's landscape orientation; rotation is the sending device's.
	 */
	private Bitmap upright(Bitmap bitmap, int rotation) {
		Matrix matrix = new Matrix();
		// Worked angles: rotation 0 turns the frame 90 degrees, 90 turns it 0, 180 turns it 270
		// and 270 turns it 180.
		matrix.postRotate((450 - rotation) % 360);
		// A new filtered bitmap is made; the bitmap passed in is not changed.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	public void frameReceived(Bitmap frame, int rotation) {
		// Stamped on arrival, before rotating, so the gap measures incoming frames rather than
		// drawing.
		lastRemoteFrame = System.currentTimeMillis();
		final Bitmap upright = upright(frame, rotation);
		activity.runOnUiThread(new Runnable() {
			public void run() {
				((ImageView) activity.findViewById(R.id.imageView)).setImageBitmap(upright);
			}
		});
	}

	public long getTimeSinceLastRemoteFrame() {
		return System.currentTimeMillis() - lastRemoteFrame;
	}

	public void showRemoteImageView() {
		setRemoteImageVisibility(View.VISIBLE);
	}

	public void hideRemoteImageView() {
		setRemoteImageVisibility(View.GONE);
	}

	private void setRemoteImageVisibility(final int visibility) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				ImageView imageView = (ImageView) activity.findViewById(R.id.imageView);
				// The old frame is cleared on both show and hide, so a stale image never appears
				// when the view comes back.
				imageView.setImageBitmap(null);
				imageView.setVisibility(visibility);
			}
		});
	}

	public void notifyServerChanged(String nodeId) {
		String name = chordController.getDispName(nodeId);
		// An empty display name shows "My lens"; priority 1 means nearly any other popup keeps
		// this one from showing.
		popup(new SimplePopup(name.equals("") ? "My lens" : name, null, ""), 1, 2000);
	}

	public void popupShotNotify(ShotNotify notify) {
		// The sound plays even when a higher-priority popup keeps this one from showing.
		activity.getSoundManager().playSound(0);
		// Lasts the whole burst plus 2 s. Example: 9 shots every 500 ms stay 6500 ms.
		popup(new SimplePopup(notify.shots + " shots coming", null, "one every " + notify.delay + " ms"), 10, notify.shots * notify.delay + 2000);
	}

	/**
	 * Maps a raw screen point on the preview to a 200x200 focus area in the camera's -1000..1000
	 * coordinates, turned by the rotation in steps of 90 degrees and kept inside that range.
	 */
	public Rect translateFocus(int x, int y, int rotation) {
		View preview = activity.findViewById(R.id.frame_layout);
		int[] location = new int[2];
		preview.getLocationOnScreen(location);
		// Multiplying before dividing keeps integer precision, and Math.max avoids dividing by
		// zero before layout. Example: a preview at (0, 100) sized 1000x2000 with a tap at (750,
		// 1100) gives fx 500, fy 0.
		int fx = (x - location[0]) * 2000 / Math.max(1, preview.getWidth()) - 1000;
		int fy = (y - location[1]) * 2000 / Math.max(1, preview.getHeight()) - 1000;
		// Each pass turns the point 90 degrees, so the example above at rotation 90 becomes (0,
		// -500). A rotation that is not a multiple of 90 is rounded up, 45 turning once, and zero
		// or negative turns none.
		for (int turned = 0; turned < rotation; turned += 90) {
			int t = fx;
			fx = fy;
			fy = -t;
		}
		// Clamping the center to -900..900 keeps the 200-wide rect inside -1000..1000.
		fx = Math.max(-900, Math.min(900, fx));
		fy = Math.max(-900, Math.min(900, fy));
		return new Rect(fx - 100, fy - 100, fx + 100, fy + 100);
	}

	/**
	 * Shows the focus indicator over the preview at the focus area; a positive timeout ends it.
	 */
	public void notifyFocusStart(final Rect focusArea, int timeoutMs) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				FrameLayout frame = (FrameLayout) activity.findViewById(R.id.frame);
				if (focusIndicator == null) {
					// The indicator is 300x200 px, so the margins below subtract half of each size
					// to center it.
					focusIndicator = new PreviewTopControl(activity, R.drawable.focus_focusing);
					frame.addView(focusIndicator, new FrameLayout.LayoutParams(300, 200));
				}
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) focusIndicator.getLayoutParams();
				// Example: centerX 0 in a 1080-wide frame gives 540 - 150 = 390.
				params.leftMargin = (focusArea.centerX() + 1000) * frame.getWidth() / 2000 - 150;
				params.topMargin = (focusArea.centerY() + 1000) * frame.getHeight() / 2000 - 100;
				focusIndicator.setLayoutParams(params);
				focusIndicator.setVisibility(View.VISIBLE);
				focusIndicator.setFocusMode(true);
			}
		});
		if (timeoutMs > 0) {
			// The end is posted from the calling thread; a timeout of zero or less leaves the
			// indicator until notifyFocusEnd.
			handler.postDelayed(new Runnable() {
				public void run() {
					notifyFocusEnd();
				}
			}, timeoutMs);
		}
	}

	public void notifyFocusEnd() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Before any focus start there is nothing to hide.
				if (focusIndicator != null) {
					focusIndicator.setFocusMode(false);
					focusIndicator.setVisibility(View.GONE);
				}
			}
		});
	}

	public int getCurrentRotation() {
		// Display.getRotation gives 0..3 for quarter turns, so this returns 0, 90, 180 or 270
		// degrees.
		return activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
	}

	/**
	 * Counts down 3, 2, 1 a second apart with a beep each, then runs the shot.
	 */
	public void delayShot(final Runnable shot) {
		// Holder for the text view, filled only when createView runs on the UI thread.
		final TextView[] number = new TextView[1];
		// Priority 30 is the highest used here and -1 sets no duration, so only the final runnable
		// below ends the countdown.
		popup(new Popup() {
			public View createView(LayoutInflater inflater, UiController uiController) {
				View view = inflater.inflate(R.layout.delaylayout, null);
				number[0] = (TextView) view.findViewById(R.id.numbertext);
				return view;
			}
		}, 30, -1);
		for (int i = 0; i < 3; i++) {
			final String left = String.valueOf(3 - i);
			// Posted at 0, 1000 and 2000 ms to show 3, 2 and 1, each with sound 4.
			handler.postDelayed(new Runnable() {
				public void run() {
					number[0].setText(left);
					activity.getSoundManager().playSound(4);
				}
			}, i * 1000);
		}
		// At 3000 ms the countdown popup is closed before the shot runs on the handler's thread.
		handler.postDelayed(new Runnable() {
			public void run() {
				closeCurrentPopup(handler, 0);
				shot.run();
			}
		}, 3000);
	}

	public void setLastPhoto(final String path) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				lastPhotoThumb = null;
				// An empty path clears the thumbnail; otherwise the file is decoded at 1/8 width
				// and height, and a failed decode also leaves it null.
				if (!path.equals("")) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 8;
					lastPhotoThumb = BitmapFactory.decodeFile(path, options);
				}
				((ImageView) activity.findViewById(R.id.progressThumb)).setImageBitmap(lastPhotoThumb);
			}
		});
	}

	public Bitmap getLastPhotoThumb() {
		// Set on the UI thread by setLastPhoto; null until a photo is shown or after a failed
		// decode.
		return lastPhotoThumb;
	}

	public void updateShootModeGlyph() {
		String mode = PreferenceManager.getDefaultSharedPreferences(activity).getString("shootmode", "high");
		// Any mode other than "fast" or "nine", including the default "high", keeps the camera
		// glyph.
		int glyph = R.drawable.ic_action_camera;
		if (mode.equals("fast")) glyph = R.drawable.ic_rabbit;
		if (mode.equals("nine")) glyph = R.drawable.ic_action_tiles_small;
		((ImageButton) activity.findViewById(R.id.modebutton)).setImageResource(glyph);
	}

	/**
	 * Shot mode and the flash, delay and sound switches, stored as they change.
	 */
	public void showLensOptions() {
		// Priority 15 with no duration: it stays until dismissed or outranked.
		popup(new Popup() {
			public View createView(LayoutInflater inflater, UiController uiController) {
				View view = inflater.inflate(R.layout.shotmodelayout, null);
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
				final String[] modes = { "high", "fast", "nine" };
				final int[] buttons = { R.id.radioButton1, R.id.radioButton2, R.id.radioButton3 };
				RadioGroup group = (RadioGroup) view.findViewById(R.id.shotmode);
				// The stored mode is restored before the listener is attached, so opening the
				// popup writes nothing and plays no sound; an unknown stored mode checks no
				// button.
				for (int i = 0; i < modes.length; i++) {
					if (modes[i].equals(prefs.getString("shootmode", "high"))) group.check(buttons[i]);
				}
				group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					public void onCheckedChanged(RadioGroup g, int checkedId) {
						for (int i = 0; i < modes.length; i++) {
							// Radio ids map by index to the mode strings; commit writes
							// synchronously, before the glyph re-reads the value.
							if (buttons[i] == checkedId) prefs.edit().putString("shootmode", modes[i]).commit();
						}
						activity.getSoundManager().playSound(1);
						updateShootModeGlyph();
					}
				});
				bindSwitch(view, R.id.flashswitch, prefs, "flashenabled", false);
				bindSwitch(view, R.id.delayswitch, prefs, "delayenabled", false);
				bindSwitch(view, R.id.soundswitch, prefs, "soundenabled", true);
				view.findViewById(R.id.dismissButton).setOnClickListener(closeOnClick);
				return view;
			}
		}, 15, -1);
	}

	private void bindSwitch(View view, int id, final SharedPreferences prefs, final String key, boolean def) {
		CompoundButton button = (CompoundButton) view.findViewById(id);
		// The stored value is set before the listener, so restoring it neither writes nor plays a
		// sound; def applies when the key was never stored.
		button.setChecked(prefs.getBoolean(key, def));
		button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton b, boolean isChecked) {
				prefs.edit().putBoolean(key, isChecked).commit();
				activity.getSoundManager().playSound(1);
			}
		});
	}
}
