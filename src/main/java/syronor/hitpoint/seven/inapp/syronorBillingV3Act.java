/*
 * Runs one in-app purchase session as a small state machine driven by IAB callbacks and HTTP
 * replies. onCreate uses the uid and pending item code held by the provisioner to choose the
 * starting state, then starts IAB setup. advanceState does the work for the current state,
 * onHttpResponse applies server replies and moves the state on, and sendAccessRequest and
 * requestAccessInfo post purchase records. The listener and task classes in this package read and
 * write the package-private fields directly. The activity ends through finishWithResponse, which
 * releases resources, sets state 3 and returns a RESPONS string to the caller.
 */
package syronor.hitpoint.seven.inapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;

import syronor.hitpoint.seven.R;
import syronor.hitpoint.seven.SevenAndroid;
import syronor.hitpoint.seven.net.HttpAsyncTask;
import syronor.hitpoint.seven.iab.ConsumeFinishedListener;
import syronor.hitpoint.seven.iab.ConsumeMultiFinishedListener;
import syronor.hitpoint.seven.iab.IabHelper;
import syronor.hitpoint.seven.iab.Inventory;
import syronor.hitpoint.seven.iab.PurchaseFinishedListener;
import syronor.hitpoint.seven.iab.QueryInventoryFinishedListener;
import syronor.hitpoint.seven.iab.ServerVerifierTask;

/**
 * State only takes the values 0 to 3 listed below; helper classes in this package set it directly
 * as well.
 */
public class syronorBillingV3Act extends FragmentActivity
{
/* Activity states:
   0: init, uid needed
   1: need to purchase item
   2: need to report that item was obtained
   3: finished
*/

    Context context;

    /**
     * Sent as pname to the server and used to build the uid and item-list URLs.
     */
    String packageName;
    /**
     * Empty until the server issues one; a 32-byte reply in state 0 is stored here and in the
     * provisioner.
     */
    String uid;

    /**
     * Taken from the SYRONOR_ITEM_ID extra. An empty value means there is nothing to buy, and a
     * value containing GET_ITEM_LIST asks for prices instead.
     */
    String itemId;

    /**
     * Read from the android.publickey meta-data; used by IabHelper and by the server verify task.
     */
    String publicKey;

    int state = 0;

    /**
     * The URL-encoded device model, sent as dev in the uid request; it stays empty if encoding
     * fails.
     */
    String deviceModel;
    IabHelper iabHelper;

    public SessionTimer sessionTimer;

    /**
     * Holds the uid, the pending item code and data, and the unlocked SKU list that this flow
     * reads and writes.
     */
    PurchaseProvisioner provisioner;

    /**
     * Set by ItemListTask from the item-list reply and read by ServerVerifyTask; null until then.
     */
    ServerResponse responseParser = null;
    /**
     * Set by InventoryListener after a successful query; ItemListTask and PurchaseListener read
     * purchases from it.
     */
    Inventory inventory = null;

    /**
     * Renders epoch milliseconds in the default time zone as year-MM-dd HH:mm:ss. For example,
     * month 3 and hour 9 come out as 03 and 09.
     */
    static public String formatLongDate(long date)
    {
        // Format date
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        int year = calendar.get(Calendar.YEAR);
        // Calendar months are zero-based, so 1 is added.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        int sec = calendar.get(Calendar.SECOND);

        String long_date = "" + year + "-";
        long_date += padTwoDigits(month) + "-";
        long_date += padTwoDigits(day) + " ";
        long_date += padTwoDigits(hour) + ":";
        long_date += padTwoDigits(min) + ":";
        long_date += padTwoDigits(sec);
        Log.i("V3Act", "long_date = " + long_date);
        return long_date;
    }

    static private String padTwoDigits(int num)
    {
        // Prefixes 0 below 10, so 7 gives 07 and 12 stays 12.
        return (num < 10) ? "0" + num : "" + num;
    }

    ProgressDialog progressDialog;
    AlertDialog alertDialog;
    /**
     * Both tasks are kept so that onDestroy and releaseResources can cancel them.
     */
    ServerVerifierTask verifyTask;
    HttpAsyncTask httpTask;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        state = 0;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        setContentView(R.layout.billing);
        
        packageName = this.getPackageName();
        provisioner = new PurchaseProvisioner(this, packageName);

        String model = "";
        try
        {
            // Encoded because the model goes into the query string of the uid request.
            model = URLEncoder.encode(android.os.Build.MODEL, "utf-8");
        }
        catch (UnsupportedEncodingException e)
        {
            Log.d("error",""+e);
        }
        deviceModel = model;
        
        sessionTimer = new SessionTimer(this);

        uid = provisioner.getUid();

        Log.i("V3Act", uid);

        // With no stored uid the session starts in state 0. Otherwise, a stored item code means a
        // grant still has to be reported (state 2), and no item code means a purchase is due
        // (state 1).
        if (uid.equals("") || uid == null)
        {
            Log.i("V3Act", "Act - uid is empty");
            state = 0;
        }
        else
        {
            String item_code = provisioner.getItemCode();

            if (item_code.equals("") || item_code == null)
            {
                state = 1;
            }
            else
            {
                state = 2;
            }
        }

        // Get intent data
        context = this;
        Intent intent = getIntent();
        itemId = intent.getStringExtra("SYRONOR_ITEM_ID");

        ApplicationInfo info = null;
        try
        {
            info = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
        }
        catch(PackageManager.NameNotFoundException e)
        {
            finishWithResponse("No public key");
            e.printStackTrace();
        }
        publicKey = info.metaData.getString("android.publickey");

        // Create IAB Helper
        iabHelper = new IabHelper(this, publicKey);
        iabHelper.enableDebugLogging();

        // Start IAB setup
        iabHelper.startSetup(new SetupFinishedListener(this));

        Log.i("TAG", "http://app-server.example/app/item/paymentcheck.php?pname=" + packageName + "&u_id=" + uid);
    
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        Log.d("V3Act", "onActivityResult("+requestCode+","+resultCode+","+intent);
        // Purchase-flow results go to the helper so that it can call the purchase listener; other
        // results get the default handling.
        if (!iabHelper.handleActivityResult(requestCode, resultCode, intent))
        {
            // This is where you do your own handling of the activity result if the helper
            // does not handle it.
            super.onActivityResult(requestCode, resultCode, intent);
        }
        else
        {
            Log.d("V3Act", "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * Disposes the helper and cancels verification before the base call, then stops HTTP, dialogs
     * and the timer through releaseResources.
     */
    @Override
    protected void onDestroy()
    {
        Log.d("V3Act", "On destroy");

        if (iabHelper != null)
        {
            iabHelper.dispose();
        }
        iabHelper = null;

        if (verifyTask != null)
        {
            verifyTask.cancel(true);
            verifyTask = null;
        }

        super.onDestroy();

        releaseResources();
        System.gc();
    }

    /**
     * Neither branch calls super.onKeyDown, so the activity's default key handling is bypassed.
     * Every key except Back is reported as consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            return false;
        }
        return true;
    }

    /**
     * Each resource is stopped and then nulled, so a second call, such as finishWithResponse
     * followed by onDestroy, finds nothing left to stop.
     */
    private void releaseResources()
    {
        if (httpTask != null)
        {
            httpTask.cancelRequest();
            httpTask = null;
        }

        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (alertDialog != null)
        {
            alertDialog.dismiss();
            alertDialog = null;
        }

        if (sessionTimer != null)
        {
            sessionTimer.stop();
            sessionTimer = null;
        }
    }

    @Override
    protected void onPause()
    {
        Log.i("V3Act", "onPause");

        super.onPause();
        // The timer is stopped but kept, so that onResume can restart it.
        if(sessionTimer != null)
        {
            sessionTimer.stop();
        }
    }
    
    @Override
    protected void onStart()
    {
        Log.i("V3Act", "onStart");
        super.onStart();
    }
    
    @Override
    protected void onResume()
    {
        Log.i("V3Act", "onResume");
        super.onResume();
        if(sessionTimer != null)// アプリ起動時のタイマーセットもこれで良い
        {
            sessionTimer.start(0);//resume時流れるタイマーセット
        }
        else
        {
            // A null timer means resources were already released, so the session ends with
            // SUSPENSION.
            finishWithResponse("SUSPENSION");
        }
        
    }

    
    public final void reportError(String error)
    {
        finishWithResponse(error);
    }

    /**
     * Clears the processing flag first, then ends with NOTPAY for an empty itemId or TIMEOUT
     * otherwise.
     */
    public final void handleTimeout()
    {
        provisioner.setProcessing(false);

        if (itemId.equals(""))
        {
            finishWithResponse("NOTPAY");
        }
        else
        {
            finishWithResponse("TIMEOUT");
        }
    }

    public final void advanceState()
    {
        // Performs the step for the current state. Only state 1 may change the state itself;
        // states 2 and 3 only log.
        switch (state)
        {
            case 0:
                // Need to get uid from server

                Log.i("V3Act", "next act: START");
                String url = "https://app-server.example/app/item/getuuid.php?pname=" + packageName + "&dev=" + deviceModel;
                
                // Cancelled first so that httpTask tracks a single request at a time.
                if (httpTask != null)
                {
                    httpTask.cancelRequest();
                    httpTask = null;
                }

                ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                if(networkInfo == null || ! networkInfo.isConnected())
                {
                    finishWithResponse("NOTACCESS");
                }
                else
                {
                    httpTask = new StringReceiver(this, this, url);
                    httpTask.execute("start");
                }

                break;
            case 1:
                // Need to purchase item
                if (itemId.equals("") && !uid.equals(""))
                {
                    state = 2;
                    Log.i("V3Act", "next act: PAYINFO");
                }
                else
                {
                    Log.i("V3Act", "next act: INAPP");

                    provisioner.setProcessing(true);

                    // The outcome arrives at purchaseListener, which verifies and consumes or
                    // grants the item.
                    iabHelper.launchPurchaseFlow(this, itemId, purchaseListener, "");
                }

                break;
            case 2:
                // Item purchased, item info needed
                Log.i("V3Act", "next act: PAYINFO");
                break;
            case 3:
                Log.i("V3Act", "next act: END");
                break;
        }
    }

    /**
     * Releases resources before finishing and sets state 3, so a later advanceState call only
     * logs. The code is returned under the RESPONS extra with RESULT_OK, whatever the outcome.
     */
    public final void finishWithResponse(String res)
    {
        releaseResources();

        state = 3;
        
        Intent intent = new Intent( getApplicationContext(), SevenAndroid.class );
        intent.putExtra("RESPONS", res);
        setResult( RESULT_OK, intent );
        finish();
    }


    PurchaseFinishedListener purchaseListener = new PurchaseListener(this);

    // Handles the server's answer for the current state, then moves on
    public final void onHttpResponse(String res)
    {
        Log.i("V3Act", res + state);

        // In state 0, a reply of exactly 32 bytes in the default charset becomes the uid and moves
        // the state to 1. Any other non-empty reply is returned as the response, and an empty one
        // as ACCESSERROR. In state 2, a reply of OK clears the stored item code and ends with
        // RESULT; otherwise the reply, or ACCESSERROR if it is empty, ends the session.
        switch (state)
        {
            case 0:
                // A valid uid is 32 bytes long
                if (res.getBytes().length == 32)
                {
                    uid = res.toString();
                    provisioner.setUid(uid);
                    state = 1;
                    break;
                }
                if (!res.equals("") && res != null)
                {
                    finishWithResponse(res);
                    break;
                }
                finishWithResponse("ACCESSERROR");
                break;
            case 1:
                Log.i("V3Act", "INAPP");
                break;
            case 2:
                Log.i("V3Act", "PAYINFO");
                // Set to 3 before the reply is checked, so advanceState below does nothing in
                // every outcome.
                state = 3;
                if (res.equals("OK"))
                {
                    provisioner.clearItemCode();
                    finishWithResponse("RESULT");
                    break;
                }
                if (!res.equals("") && res != null)
                {
                    finishWithResponse(res);
                    break;
                }
                finishWithResponse("ACCESSERROR");
                break;
            default:
                break;
        }

        // Runs after every branch; after a new uid it launches the purchase, or switches to state
        // 2 when itemId is empty.
        advanceState();
    }

    /**
     * Posts u_id, item_code, time and pname to the given URL through a StringReceiver built on
     * this activity, replacing any running HTTP task. With no connected network the session ends
     * with NOTACCESS.
     */
    public final void sendAccessRequest(String url, String userId, String itemCode, String payDate)
    {
        Log.i("TAG", "entering accessHttp_post");
        
        if (httpTask != null)
        {
            httpTask.cancelRequest();
            httpTask = null;
        }

        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if(networkInfo == null || ! networkInfo.isConnected())
        {
            finishWithResponse("NOTACCESS");
        }
        else
        {
            httpTask = new StringReceiver(this, this, url);

            Log.i("V3Act", "uid: " + userId);
            Log.i("V3Act", "item code: " + itemCode);
            Log.i("V3Act", "time: " + payDate);

            // Add post variables
            httpTask.addParam("u_id", userId);
            httpTask.addParam("item_code", itemCode);
            httpTask.addParam("time", payDate);
            httpTask.addParam("pname", packageName);

            httpTask.execute("start");
        }
    }

    public final void requestAccessInfo()
    {
        Log.i("TAG", "entering access_info");

        // Access request conditions
        String item_code = provisioner.getItemCode();
        String data_str = provisioner.getItemData();

        Log.i("TAG", "access_info - item code: " + item_code );
        // Acts only when both a pending item code and a uid are stored; otherwise the state and
        // timer are left unchanged.
        if (!item_code.equals("") && !uid.equals(""))
        {
            if (sessionTimer != null)
            {
                sessionTimer.stop();
            }

            // Moved to state 2 before the post, so that the reply is handled as a payment report.
            state = 2;
            sendAccessRequest("https://app-server.example/app/item/paymentreg.php", uid, item_code, data_str);
        }
    }


    /**
     * These listeners hold this activity and are passed to IabHelper calls. ItemListTask uses
     * consumeMultiListener for batch consumption, and ServerVerifyTask uses consumeListener for a
     * single consume.
     */
    QueryInventoryFinishedListener inventoryListener = new InventoryListener(this);

    ConsumeFinishedListener consumeListener = new ConsumeListener(this);

    ConsumeMultiFinishedListener consumeMultiListener = new ConsumeMultiListener(this);

}
