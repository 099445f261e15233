package syronor.hitpoint.seven.inapp;

import android.content.Context;

import syronor.hitpoint.seven.net.HttpAsyncTask;

final class StringReceiver extends HttpAsyncTask
{
	final syronorBillingV3Act activity;

	StringReceiver(syronorBillingV3Act a, Context ctx, String data) {
		super(ctx, data, false);
		activity = a;
	}

	/**
	 * Forwards each received response string to the activity unchanged; no parsing happens here.
	 */
	@Override
	public final void onReceive(String data)
	{
		// Pass the received string to the activity for handling
		activity.onHttpResponse( data );
	}
}
