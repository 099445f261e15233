/*
 * Persists a purchase-notification queue and a 10-entry history in a private SharedPreferences
 * file named from pname. addItem appends product and notify ids at index itemCount. shiftHistory
 * removes the head of the queue and pushes the cached head notify id onto the history. Each change
 * is committed at once.
 */
package syronor.hitpoint.seven;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public final class PreferenceStore {
	/**
	 * Length of the OLD_NOTIFY_LIST history, keys OLD_NOTIFY_LIST0 to OLD_NOTIFY_LIST9.
	 */
	private final int maxNotify;

	private final String requestCheckKey;
    private final String itemCountKey;
	private final String notifyListKey;
    private final String itemListKey;
    private final String oldNotifyListKey;
    public boolean requestCheck;
    public int itemCount;
    /**
     * itemList and notifyList cache entry 0, the head of the queue, as loaded or as set by the
     * first addItem.
     */
    public String itemList;
    public String notifyList;

	SharedPreferences.Editor prefsEditor;
	SharedPreferences prefs;

	public PreferenceStore(Context context, String pname){

		maxNotify = 10;

		requestCheckKey = "REQUESTCHACK";
		itemCountKey = "ITEMCNT";
        notifyListKey = "NOTIFY_LIST";
        itemListKey = "ITEM_LIST";
        oldNotifyListKey = "OLD_NOTIFY_LIST";

		prefs = context.getSharedPreferences(pname + "KEY", Context.MODE_PRIVATE);
		requestCheck = prefs.getBoolean(requestCheckKey, true);
		itemCount = prefs.getInt(itemCountKey, 0);
		itemList = prefs.getString("ITEM_LIST0", "");
        notifyList = prefs.getString("NOTIFY_LIST0", "");
		prefsEditor = prefs.edit();

	}

	/** 通知された購入を一覧の最後に加える */
	public final void addItem(String productId, String notifyId){
		// Keys are prefix plus index: with itemCount 2 the pair goes to ITEM_LIST2 and
		// NOTIFY_LIST2.
		prefsEditor.putString(itemListKey + itemCount, productId);
		prefsEditor.putString(notifyListKey + itemCount, notifyId);
		// Only the first entry becomes the cached head; later adds leave it alone.
		if (itemCount == 0) {
			itemList = productId;
			notifyList = notifyId;
		}
		itemCount++;
		prefsEditor.putInt(itemCountKey, itemCount);
		prefsEditor.commit();
	}

	public final void setRequestCheck(boolean check){
		requestCheck = check;
		prefsEditor.putBoolean(requestCheckKey, check).commit();
	}

	public final void shiftHistory(){
        
        boolean reqflag = requestCheck;
        int itemcnt = itemCount;
        ArrayList<String> itemarray = new ArrayList<String>();
        ArrayList<String> notifyarray = new ArrayList<String>();
        ArrayList<String> notifyIDarray = new ArrayList<String>();
        // The head notify id comes from the cached field, not from the stored NOTIFY_LIST0.
        String latesthis = notifyList;
        
        if (itemcnt > 0) {
        	for (int num = 0; num < itemcnt; num++) {
        		
        		itemarray.add(prefs.getString(itemListKey + num, "noItemData"));
        		notifyarray.add(prefs.getString(notifyListKey + num, "noNotifyData"));
        	}
        	// Missing history slots read as "noOldNotifyData", so the list always has 10 entries.
        	for (int num = 0; num < maxNotify; num++) {
        		
				notifyIDarray.add(prefs.getString(oldNotifyListKey + num, "noOldNotifyData"));
        	}
        	
        	int countdown = itemcnt - 1;
        	itemarray.remove(0);
        	notifyarray.remove(0);
        	// Drops the oldest history entry to make room for the new one.
        	notifyIDarray.remove(maxNotify - 1);
        	
        	// clear wipes every key in this file, which is why all values were read into the lists
        	// first and are rewritten below.
        	prefsEditor.clear().commit();
        	prefsEditor.putBoolean(requestCheckKey, reqflag);
        	prefsEditor.putInt(itemCountKey, countdown);
        	
        	String[] sitemarray = itemarray.toArray(new String[0]);
        	String[] snotifyarray = notifyarray.toArray(new String[0]);
        	String[] snotifyIDarray = notifyIDarray.toArray(new String[0]);
        	
        	if (countdown > 0) {
    			for (int num = 0; num < countdown; num++) {
    				
					prefsEditor.putString(itemListKey + num, sitemarray[num]);
    				prefsEditor.putString(notifyListKey + num, snotifyarray[num]);
    			}
    		}

    		// Example: queue [A,B,C] with history [o0..o9] becomes queue [B,C], count 2, history
    		// [head, o0..o8].
    		prefsEditor.putString("OLD_NOTIFY_LIST0", latesthis);
    	
        	for (int num2 = 1; num2 < maxNotify; num2++ ) {
        		
        		prefsEditor.putString(oldNotifyListKey + num2, snotifyIDarray[num2 - 1]);
        	}
        	
        	prefsEditor.commit();
        }
	}
}
