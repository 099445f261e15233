/*
 * Fetches a URL through HttpAsyncTask and passes the response string to the owning billing
 * activity's onHttpResponse for handling.
 */
package syronor.hitpoint.seven.inapp;

import android.content.Context;

import syronor.hitpoint.seven.net.HttpAsyncTask;

final class StringReceiver extends HttpAsyncTask
{
	final syronorBillingV3Act activity;

	StringReceiver(syronorBillingV3Act activity, Context context, String url) {
		super(context, url, false);
		this.activity = activity;
	}

	@Override
	public final void onReceive(String data)
	{
		// Pass the received string to the activity for handling
		activity.onHttpResponse( data );
	}
}
