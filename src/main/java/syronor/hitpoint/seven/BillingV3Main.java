/*
 * Runs the in-app billing flow on top of PaymentController. When no uid is stored, checkPayment
 * fetches one through UuidFetchTask, which saves it and starts billing; otherwise it queries the
 * payment server through PaymentCheckTask2, whose parsed reply comes back through onResponse.
 * onResponse then restarts billing, reports completion or hands on the split lists. Failures go
 * through onBillingResult to onError. The hooks onPaymentDone, onResponseLists and onError are
 * empty here.
 */
package syronor.hitpoint.seven;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import syronor.hitpoint.seven.net.HttpAsyncTask;
import syronor.hitpoint.seven.inapp.PurchaseProvisioner;
import syronor.hitpoint.seven.inapp.syronorBillingV3Act;

public class  BillingV3Main extends PaymentController{
	private HttpAsyncTask uuidTask;
	private HttpAsyncTask checkTask;
	private String itemIds = "";
	/**
	 * Toggle for repeated empty success replies: true means the next matching reply restarts
	 * billing, and false means it completes the payment.
	 */
	private boolean flag;
	/**
	 * Item string that replies are compared against; it starts as the constructor's itemstr.
	 */
	private String lastItem;
	String packageName;
	Activity activity;


	public BillingV3Main(Activity context, String itemstr) {
		super(context,itemstr);
		flag = true;
		activity = context;
		lastItem = itemstr;

		packageName = activity.getPackageName();
	}
	
	@Override
	public final void onResponse(int code, String item, String data){
        Log.i("BillingV3Main", "pay result:p-"+Integer.toString(code)+",item1-"+item+",item2-"+data);
		// Example: lastItem "A", then replies (0,"A","") and (0,"A",""). The first sets flag false
		// and restarts billing; the second sets it back and calls onPaymentDone.
		if(code==0 && item.equals(lastItem) && data.equals("")){
			if(flag==true){
			flag=false;
			startBilling();
			}
			else{
			flag=true;
			onPaymentDone();
			
			}
		}else {
			// Any other reply, including a nonzero code, becomes the new reference item and resets
			// the toggle.
			lastItem = item;
			// Limit 0 drops trailing empty fields: "p1,p2," gives [p1, p2], while "" gives one
			// empty element.
			String[] itemList = item.split(",", 0);
			String[] infoList = data.split(",", 0);
			
			flag=true;
			onResponseLists(code, itemList, item, infoList);
		}
	}

    // following callbacks respond according to terminating ways
    @Override
    public void onPaymentDone(){};



    @Override
    public void onResponseLists(int code, String[] itemList, String item, String[] infoList) {};

    @Override
    public void onError(String error){};
	
	@Override
	public final void onItems(String[] itemsChecks) {

		// Rebuilt on each call, so earlier items are discarded; ["p1","p2"] yields
		// "GET_ITEM_LIST,p1,p2," with a trailing comma.
		itemIds = "GET_ITEM_LIST,";

		for(int i = 0; i < itemsChecks.length; ++i) {

            itemIds += (itemsChecks[i] + ",");
		}
		
		// getActiveNetworkInfo returns null when no network is active, hence the null check.
		NetworkInfo info = ((ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		
		if (info != null && info.isConnected()) {
			startBilling();
		} else {
            onBillingResult("NOTACCESS");
		}
	}
	
	/** 支払いをしているか確認します */
	@Override
	public final void checkPayment() {
		if (checkTask != null) {
			checkTask.cancelRequest();
			checkTask = null;
		}

        String id = new PurchaseProvisioner(activity, packageName).getUid();

        
		String url = "http://billing.example/app/item/paymentcheck.php?" +
                "pname=" + packageName +
				"&u_id=" + id;

		NetworkInfo info = ((ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

		if (info != null && info.isConnected()) {

            // An empty uid means none is stored yet, so one is requested from the server instead
            // of checking payment.
            if(! id.equals("")){
				Log.i("BillingV3Main", "uid is not empty");
                checkTask = new PaymentCheckTask2(this, activity, url);
				checkTask.execute("start");

            } else {
				Log.i("BillingV3Main", "uid is empty");
                String deviceName = "";

                try {
                    // The device model is URL-encoded for the query; if encoding throws, dev is
                    // sent empty.
                    deviceName = URLEncoder.encode(Build.MODEL, "utf-8");
                } catch(UnsupportedEncodingException e) {
                    Log.d("error", ""+e);
                }
				
				String uuidUrl = "http://billing.example/app/item/getuuid.php?"+
						"pname=" + packageName + "&dev=" + deviceName;
				
				if(uuidTask != null) {
					uuidTask.cancelRequest();
					uuidTask = null;
				}
				
				NetworkInfo info2 = ((ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

				if(info2 != null && info2.isConnected()) {
					uuidTask = new UuidFetchTask(this, activity, uuidUrl);
					uuidTask.execute("start");
				} else {
                    this.onBillingResult("NOTACCESS");
				}
			}
			
		} else {
            this.onBillingResult("NOTACCESS");
		}
	}

	@Override
	public final void checkPaymentFor(String itemStr) {
        	Log.i("BillingV3Main","start_Billing");
		itemIds = itemStr;
		this.checkPayment();
	}
	
	/**
	 * Returns -1 for text that is not a decimal int, such as "OK" or an empty string.
	 */
	@Override
	public final int parseCode(String dataStr){
		
		int retcode = -1;
		
		try {
			retcode = Integer.parseInt(dataStr);
		} catch(NumberFormatException e) {
			
		}
		
		return retcode;
	}

	/** 支払いを開始します */
	@Override
	public final void startBilling() {
		// Launched with request code 0; the item list travels in the SYRONOR_ITEM_ID extra.
		final Intent intent = new Intent(activity.getApplicationContext(), syronorBillingV3Act.class);
		intent.putExtra("SYRONOR_ITEM_ID", itemIds);

		activity.startActivityForResult(intent, 0);
	}

    /**
     * Network failures from this class and server or parse failures from PaymentCheckTask2 and
     * UuidFetchTask all arrive here.
     */
    @Override
    public final void onBillingResult(String error){
        /* invoked when an error occurred; resets the flag and reports the error. */

        flag = true;
        this.onError(error);
    }

}
