/*
 * Fetches one URL on a background thread and hands the body to onReceive on the UI thread.
 * addParam builds a URL-encoded form and turns the request into a POST. It must be called before
 * execute, since doInBackground reads the form once.
 */
package syronor.hitpoint.seven.net;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * サーバーとの通信を行うタスク。GET、または addParam があればフォームの POST。
 * 応答本文を UI スレッドで onReceive に渡す（失敗や 400 以上は ""）。
 */
public abstract class HttpAsyncTask extends AsyncTask<String, Void, String> {
	private final String url;
	private boolean post;
	private final StringBuilder form = new StringBuilder();
	private HttpURLConnection connection;

	public HttpAsyncTask(Context ctx, String url, boolean post) {
		this.url = url;
		this.post = post;
	}

	/**
	 * Pairs are joined with &: addParam("a", "x y") and then addParam("b", "1") send a=x+y&b=1.
	 */
	public final void addParam(String name, String value) {
		try {
			this.form.append(this.form.length() == 0 ? "" : "&")
				.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		this.post = true;
	}

	public abstract void onReceive(String data);

	public final void cancelRequest() {
		cancel(true);
		if (this.connection != null) {
			this.connection.disconnect();
		}
	}

	@Override
	protected final String doInBackground(String... params) {
		try {
			this.connection = (HttpURLConnection)new URL(this.url).openConnection();
			// A connect or read that waits longer than 30 seconds ends in the catch below and
			// gives "".
			this.connection.setConnectTimeout(30000);
			this.connection.setReadTimeout(30000);
			if (this.post) {
				this.connection.setDoOutput(true);
				this.connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = this.connection.getOutputStream()) {
					out.write(this.form.toString().getBytes("UTF-8"));
				}
			}
			// A status of 400 or more returns "" without reading the body, the same as a failed
			// connection, so callers see only empty or not.
			if (this.connection.getResponseCode() >= 400) {
				return "";
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = this.connection.getInputStream()) {
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0; ) {
					body.write(buf, 0, n);
				}
			}
			// The body is decoded as UTF-8 whatever charset the server names.
			return body.toString("UTF-8");
		} catch (Exception e) {
			Log.d("HttpAsyncTask", "" + e);
			return "";
		} finally {
			if (this.connection != null) {
				this.connection.disconnect();
			}
		}
	}

	@Override
	protected final void onPostExecute(String result) {
		onReceive(result);
	}
}
