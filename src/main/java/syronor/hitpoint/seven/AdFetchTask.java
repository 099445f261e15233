/*
 * Fetches an ad path string in the background and hands it to the owning AdPopup. doInBackground
 * builds a query URL from the host's package name, version, device model, language, pixel screen
 * size and scaled density, then reads the response body through the client field. onPostExecute
 * releases that client and passes the text to host.setAdUrl on the UI thread. The host field must
 * be set before execute, since both phases read it.
 */
package syronor.hitpoint.seven;

import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

final class AdFetchTask extends AsyncTask {
	
	AdPopup host;
	public String result;
	HttpClient client;

	/**
	 * Returns the body with its line breaks dropped, because readLine strips each terminator
	 * before append. A status of 400 or more, or an IOException, yields the empty string, which
	 * AdPopup.setAdUrl treats as no ad.
	 */
	private String fetchUrl(String url) {
		String returnStr = "";

		try {
			Log.i("getData", "try");

			HttpGet httpGet = new HttpGet(url);
			HttpResponse response = client.execute(httpGet);

			// レスポンスを受け取ってテキストに変換
			if (response.getStatusLine().getStatusCode() < 400) {
				Log.i("getData","access" + response.getStatusLine().getStatusCode());
				InputStream is = response.getEntity().getContent();

				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);

				StringBuilder sb = new StringBuilder();
				while (true) {
					String s = br.readLine();
					if (s == null)
						break;
					sb.append(s);
				}

				returnStr = sb.toString();
				is.close();
			}

		} catch (final IOException e) {
			Log.d("error", "" + e);
		}

		return returnStr;
	}

	/**
	 * Once client is null, later calls do nothing, so doInBackground, onPostExecute and
	 * AdPopup.release can each call it. Cancelling a task that is still running makes AsyncTask
	 * skip onPostExecute.
	 */
	public final void shutdownClient() {
		if (client != null) {
			// クライアントを解放
			client.getConnectionManager().shutdown();
			client = null;
			this.cancel(true);
		}
	}

	@Override
	protected final Object doInBackground(final Object... params) {
		Log.i("publisher_notificationService", "doInBackground");

		// Clears any client left by an earlier run before a new one is created.
		shutdownClient();
		client = new DefaultHttpClient();
		
		HttpParams httpParams = client.getParams();
		// Connect and read waits are each capped at 30000 ms, so a stalled server ends the fetch
		// instead of holding the worker thread.
		HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
		HttpConnectionParams.setSoTimeout(httpParams, 30000);

		DisplayMetrics dm = new DisplayMetrics();
		host.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		float dp = dm.scaledDensity;

		String url = ("http://www.publisher.example/ad/get_ver.php?v=" + host.version)
				+ ("&pname=" + host.packageName)
				+ ("&dev=" + host.device)
				+ ("&la=" + host.language) + ("&y=" + host.screenWidth)
				+ ("&t=" + host.screenHeight) + ("&dp=" + dp);
		Log.i("createPopAdv", url);
		// The text is kept on the field because onPostExecute reads this.result, not its argument,
		// which is null here.
		result = fetchUrl(url);

		Log.i("returnStr = ", result);

		return null;
	}

	@Override
	protected final void onPostExecute(final Object result) {
		Log.i("onPostExecute", "onPostExecute");
		shutdownClient();

		host.setAdUrl(this.result);
	}
}
