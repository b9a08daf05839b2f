/*
 * Sends a form POST on a background thread and reports the outcome to a listener on the UI thread.
 * The constructor sets the app version on HTTP and builds cookies from the Config. doInBackground
 * stores any failure in error, and onPostExecute uses that field to pick the error callback or the
 * response callback.
 */
package jp.valdefen.network;

import android.os.AsyncTask;

import java.util.List;
import java.util.Map;

import jp.valdefen.config.Config;
import jp.valdefen.util.HTTP;

/*
 * Postリクエスト
 */
public class HttpPostAsyncTask extends AsyncTask<Void, Void, String> {
	public HttpRequestListener	listener;
	public String				url;
	public Map<String, String>	postData;
	public Exception			error;
	public List<String>		cookies;

	public HttpPostAsyncTask(String url, Map<String, String> postData,
			Config config) {
		HTTP.setAppVersion(config.getVersionName());
		this.url = url;
		this.postData = postData;
		this.cookies = HTTP.createCookies(config);
	}

	public void setListener(HttpRequestListener _listener) {
		listener = _listener;
	}

	// 別スレッド
	@Override
	public String doInBackground(Void... params) {
		String result = null;
		try {
			result = HTTP.post(url, postData, cookies);
			// A null body counts as a failure, so the listener gets onReceiveError with a
			// message-less exception instead of a null response.
			if (result == null) {
				throw new Exception();
			}
		} catch (Exception e) {
			error = e;
		}
		return result;
	}

	// UIスレッド
	@Override
	public void onPostExecute(String result) {
		if (listener == null) {
			return;
		}

		if (error == null) {
			listener.onReceiveResponse(this, result);
		} else {
			listener.onReceiveError(this, error);
		}

	}

}
