/*
 * Probes engine.url with an HTTP GET on a background thread and tells the engine the outcome.
 * onConnectionStarted and onConnectionFinished bracket the probe on the UI thread. showError or
 * onReachable are called from the worker thread inside doInBackground.
 */
package syronor.hitpoint.seven;

import android.os.AsyncTask;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

final class ConnectionCheckTask extends AsyncTask {
	final GameEngine engine;
	
	ConnectionCheckTask(GameEngine engine) {
		this.engine = engine;
	}

    // open http connection
	private Void fetchStatus() {
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(engine.url);

		try {
			HttpResponse response = client.execute(get);
			// A status of 400 or above counts as unreachable; for example, 200 calls onReachable
			// and 503 shows the error.
			if(response.getStatusLine().getStatusCode() >= 400) {
				
				engine.showError("通信できませんでした。通信状況をご確認ください。");
			}else{
                // reachable, proceed to next sequence
				engine.onReachable();
			}
			
		} catch (ClientProtocolException e) {
			
			// A protocol error is only printed: neither showError nor onReachable runs, though
			// onConnectionFinished still follows.
			e.printStackTrace();
			
		} catch (IOException ioException) {
			
			ioException.printStackTrace();
			engine.showError("通信できませんでした。通信状況をご確認ください。");
			
		} catch (Exception e) {
			
			e.printStackTrace();
			
		}
	
			
		// 接続を解放
		client.getConnectionManager().shutdown();
		return null;
	}

	@Override
	protected final Object doInBackground(Object... params) {
		
		return this.fetchStatus();
	}

	@Override
	protected final void onPostExecute(Object result) {
		
		engine.onConnectionFinished();
		super.onPostExecute(result);
	}

	@Override
	protected final void onPreExecute() {
		
		engine.onConnectionStarted();
		super.onPreExecute();
	}
}
