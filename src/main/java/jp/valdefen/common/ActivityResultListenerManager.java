/*
 * Fans each activity result out to every registered listener in registration order, through one
 * process-wide static list.
 */
package jp.valdefen.common;

import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands every activity result to each registered listener; each filters by its own request code.
 */
public class ActivityResultListenerManager {
	public interface IActivityResultListener {
		void onActivityResult(int requestCode, int resultCode, Intent data);
	}

	/**
	 * Copy-on-write, so a listener may add or remove listeners while a result is being dispatched;
	 * the loop walks a snapshot.
	 */
	public static final List<IActivityResultListener> listeners = new CopyOnWriteArrayList<IActivityResultListener>();

	public static void addListener(IActivityResultListener listener) {
		// Keeps a listener that is registered twice from hearing each result twice.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public static void removeListener(IActivityResultListener listener) {
		listeners.remove(listener);
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		for (IActivityResultListener listener : listeners) {
			listener.onActivityResult(requestCode, resultCode, data);
		}
	}
}
