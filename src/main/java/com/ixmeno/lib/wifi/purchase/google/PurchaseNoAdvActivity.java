/*
 * Handles the one-time ad-removal purchase "adv_remove_forever". After billing setup it queries
 * the inventory. If a purchase with the matching fixed payload is already owned, it returns
 * RESULT_OK, shows a toast and finishes. Otherwise it loads the item details and starts the
 * purchase flow at once. A verified purchase is not consumed: it may be reported to analytics,
 * then sets RESULT_OK, shows a toast and closes. Every error closes the activity through
 * showError.
 */
package com.ixmeno.lib.wifi.purchase.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.ixmeno.lib.utils.EventCollector;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.wifi.R;

import java.util.Map;

public class PurchaseNoAdvActivity extends Activity {
	
	/**
	 * The same fixed payload goes with every purchase, so verifyPurchase accepts any earlier
	 * purchase made by this activity.
	 */
	private String payload;
	
	IabHelper helper;
	/**
	 * Stays null if the details lookup throws; the analytics report is then skipped.
	 */
	private SkuDetails skuDetails;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

		payload = "T42cGV9hNtOLomr/ScT+xMBKThlzyL";
        

        Log.i("Creating IAB helper.");
        helper = new IabHelper(this, "NO_ADV_PUBLIC_KEY_PLACEHOLDER");

        // Debug logging follows SettingsCommon.toLog.
        helper.enableDebugLogging(SettingsCommon.toLog);

        Log.i("Starting setup.");
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.i("Setup finished.");

                if (!result.isSuccess()) {
                    showError("Problem setting up in-app billing: " + result);
                    return;
                }
                Log.i("Setup successful. Querying inventory.");
                helper.queryInventoryAsync(inventoryListener);
            }
        });
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.i("Query inventory finished.");
            if (result.isFailure()) {
                showError("Failed to query inventory: " + result);
                return;
            }

            Log.i("Query inventory was successful.");

            Purchase sku1 = inventory.getPurchase("adv_remove_forever");

            // Ownership counts only when the payload matches; an owned purchase with another
            // payload leads to a new purchase flow.
            boolean isSKU1 = sku1 != null && verifyPurchase(sku1);

            Log.i("Initial inventory query finished.");
            Log.i("User has SKU1 = " + isSKU1);

            if (isSKU1) {
            	// The result is set before finish, so the caller receives RESULT_OK.
            	setResult(Activity.RESULT_OK);
                setWaitVisible(false);
            	
                // section to take success
                Log.i("End purchasing flow.");
                Toast.makeText(PurchaseNoAdvActivity.this, getString(R.string.purchase_no_adv_already), Toast.LENGTH_LONG).show();
                finish();
            } else {
            	try{
            		// The exception is caught so that missing details don't stop the purchase;
            		// skuDetails then stays null.
            		skuDetails = inventory.getSkuDetails("adv_remove_forever");
            	} catch (Exception e){
            		e.printStackTrace();
            	}
            	onBuyButtonClicked(null);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Pass on the activity result to the helper for handling
        if (!helper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
            // Results the helper does not handle also close the activity, with whatever result was
            // set so far.
            finish();
        }
        else {
            Log.i("onActivityResult handled by IABUtil.");
        }
    }
    
    // Enables or disables the "please wait" screen.
    void setWaitVisible(boolean set) {
    	findViewById(R.id.screen_main).setVisibility(set ? View.GONE : View.VISIBLE);
    	findViewById(R.id.screen_wait).setVisibility(set ? View.VISIBLE : View.GONE);
    }
    
    // Starts the purchase flow
    public void onBuyButtonClicked(View arg0) {
        Log.i("Buy button clicked.");

        setWaitVisible(true);
        Log.i("Launching purchase flow.");
        try{
        	// 10001 is the request code the helper checks in handleActivityResult.
        	helper.launchPurchaseFlow(this, "adv_remove_forever", 10001, mPurchaseFinishedListener, payload);
        } catch (Exception e){
            setWaitVisible(false);
        	e.printStackTrace();
        }
    }

    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.i("Purchase finished: " + result + ", purchase: " + purchase);

            // Verification runs only on results that are not failures; a failure takes the next
            // branch and ends through showError.
            if (!result.isFailure() && !verifyPurchase(purchase)) {
                showError("Error purchasing. Authenticity verification failed.");
                setWaitVisible(false);
                return;
            }
            else if (result.isFailure()){
                showError("Error purchasing: " + result);
                setWaitVisible(false);
            }            
            else {
            	Log.i("Purchase successful.");
            	
                if (purchase.getSku().equals("adv_remove_forever")) {
                	// Google Analytics transaction registration
                	if (SettingsCommon.bUseGoogleAnalytics && skuDetails != null){
                		try{
                        	// The price is parsed as a whole number and multiplied by 1000000 for
                        	// revenue and item price, so a price of 3 becomes 3000000.
                        	long price = Long.valueOf(skuDetails.getPrice());
                        	// transaction action
    						Map<String, String> transaction = new HitBuilders.TransactionBuilder()
    							.setTransactionId(purchase.getOrderId())
    							.setAffiliation("In-App Store")
    							.setRevenue(price*1000000).build();
    	
    						// items hits
    						Map<String, String> item = new HitBuilders.ItemBuilder()
    							.setTransactionId(purchase.getOrderId())
    							.setName(purchase.getSku()).setSku(purchase.getSku())
    							.setCategory("No ad purchase")
    							.setPrice(price * 1000000)
    							.setQuantity(1).setCurrencyCode("USD").build();
    						
    						EventCollector.trackTransaction(PurchaseNoAdvActivity.this, transaction, item);                			
                		} catch(Exception e){
                			e.printStackTrace();
                		}
                	}

                	// The result is set before finish, so the caller sees it.
                	setResult(result.isSuccess() ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
                	setWaitVisible(false);
                	// section to take success
                	Log.i("End purchasing flow.");
                	Toast.makeText(PurchaseNoAdvActivity.this, getString(R.string.purchase_no_adv_ok), Toast.LENGTH_LONG).show();
                	finish();
                }
            }
        }
    };

    /** Verifies the developer payload of a purchase. */
    boolean verifyPurchase(Purchase p) {
        String d = p.getDeveloperPayload();
        return payload.equals(d);
    }

    void showError(String msg) {
    	// The activity closes without an alert, so the caller gets RESULT_CANCELED unless a result
    	// was set earlier.
    	finish();
    	Log.e("**** PAYMENT Error: " + msg);
    }
    
}
