/*
 * Delivers preview bitmaps to one listener per id. installListener adds or replaces the listener
 * for an id, and onPreviewIsAvailable calls it or does nothing when none is set. Every access
 * locks the map, so listeners run while it is held.
 */
package com.dravania.sharelens;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public class PreviewProvider {
	Map<String,PreviewListener> listeners = new HashMap<String, PreviewListener>();
	
	public void installListener(PreviewListener pl, String listenFor) {
		synchronized(listeners) {
			listeners.put(listenFor, pl);
		}
	}
	
	public void onPreviewIsAvailable(String id, Bitmap b, int rot) {
		synchronized(listeners) {
			PreviewListener l = listeners.get(id);
			if (l != null) {
				l.onPreview(b, rot);
			}
		}
	}
	
	public void removeListener(String id) {
		synchronized(listeners) {
			listeners.remove(id);
		}
	}
	
	public boolean hasListener(String id) {
		synchronized (listeners) {
			return listeners.containsKey(id);
		}
	}
}
