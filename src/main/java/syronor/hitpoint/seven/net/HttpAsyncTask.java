package syronor.hitpoint.seven.net;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * サーバーとの通信を行うタスク。GET、または addParam があればフォームの POST。
 * 応答本文を UI スレッドで onReceive に渡す（失敗や 400 以上は ""）。
 */
public abstract class HttpAsyncTask extends AsyncTask<String, Void, String> {
	private final String url;
	private boolean post;
	private final List<NameValuePair> params = new ArrayList<NameValuePair>();
	private DefaultHttpClient client;

	public HttpAsyncTask(Context ctx, String url, boolean post) {
		this.url = url;
		this.post = post;
	}

	public final void addParam(String name, String value) {
		this.params.add(new BasicNameValuePair(name, value));
		this.post = true;
	}

	public abstract void onReceive(String data);

	public final void cancelRequest() {
		cancel(true);
		if (this.client != null) {
			// クライアントを解放
			this.client.getConnectionManager().shutdown();
		}
	}

	@Override
	protected final String doInBackground(String... arg0) {
		this.client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(this.client.getParams(), 30000);
		HttpConnectionParams.setSoTimeout(this.client.getParams(), 30000);
		try {
			HttpUriRequest request;
			if (this.post) {
				HttpPost httpPost = new HttpPost(this.url);
				httpPost.setEntity(new UrlEncodedFormEntity(this.params, "UTF-8"));
				request = httpPost;
			} else {
				request = new HttpGet(this.url);
			}
			HttpResponse response = this.client.execute(request);
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			return response.getStatusLine().getStatusCode() < 400 ? body : "";
		} catch (Exception e) {
			Log.d("HttpAsyncTask", "" + e);
			return "";
		} finally {
			this.client.getConnectionManager().shutdown();
		}
	}

	@Override
	protected final void onPostExecute(String result) {
		onReceive(result);
	}
}
