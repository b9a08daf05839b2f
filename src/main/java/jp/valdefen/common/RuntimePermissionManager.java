package jp.valdefen.common;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.HashMap;

/**
 * Asks for one permission at a time and answers through the returned request once the user has
 * decided; a permission already granted is answered at once.
 */
public class RuntimePermissionManager {
	/**
	 * Guarded by the class lock. Holds requests still waiting for the user's answer, keyed by
	 * request code.
	 */
	public static final HashMap<Integer, RuntimePermissionRequest> pendingRequests = new HashMap<Integer, RuntimePermissionRequest>();
	public static int nextRequestCode = 1;

	public static synchronized RuntimePermissionRequest checkPermission(Activity activity, String permission) {
		RuntimePermissionRequest request = new RuntimePermissionRequest();
		if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
			// Finished before it is returned, so any listener added later is called at once.
			request.finish(true);
			return request;
		}
		// Each pending request gets its own code, so an answer reaches the request that asked.
		int requestCode = nextRequestCode++;
		pendingRequests.put(requestCode, request);
		activity.requestPermissions(new String[] { permission }, requestCode);
		return request;
	}

	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		RuntimePermissionRequest request;
		synchronized (RuntimePermissionManager.class) {
			// Taken out under the lock but finished outside it, so listeners never run while the
			// lock is held.
			request = pendingRequests.remove(requestCode);
		}
		// An unknown or already answered code is ignored.
		if (request == null) {
			return;
		}
		// An empty result means the request was interrupted, which counts as not granted.
		request.finish(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
	}
}
