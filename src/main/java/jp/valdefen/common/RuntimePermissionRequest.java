/*
 * Records one permission answer and its waiting listeners; the state changes only under the
 * object's lock, and listeners are called outside it.
 */
package jp.valdefen.common;

import java.util.ArrayList;
import java.util.List;

/**
 * One permission request. A listener added after the answer is known hears it at once.
 */
public class RuntimePermissionRequest {
	public interface OnFinishedListener {
		void onFinished(RuntimePermissionRequest request);
	}

	public final List<OnFinishedListener> listeners = new ArrayList<OnFinishedListener>();
	public boolean finished = false;
	public boolean granted = false;

	public void addOnFinishedListener(OnFinishedListener listener) {
		// Checking finished and adding under one lock means a concurrent finish either sees this
		// listener or has already set finished.
		synchronized (this) {
			if (!finished) {
				listeners.add(listener);
				return;
			}
		}
		listener.onFinished(this);
	}

	public boolean isGranted() {
		return granted;
	}

	void finish(boolean granted) {
		List<OnFinishedListener> waiting;
		synchronized (this) {
			this.granted = granted;
			finished = true;
			// The list is copied and then cleared, so each waiting listener runs once.
			waiting = new ArrayList<OnFinishedListener>(listeners);
			listeners.clear();
		}
		for (OnFinishedListener listener : waiting) {
			listener.onFinished(this);
		}
	}
}
