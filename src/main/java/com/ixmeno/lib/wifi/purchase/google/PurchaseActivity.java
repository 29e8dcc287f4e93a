/*
 * Runs a purchase of the consumable "post_up_month" with no user action. It sets up the billing
 * helper, queries the inventory, consumes any leftover purchase of that item and then starts the
 * purchase flow with the payload from the "postkey" extra. A finished purchase is checked against
 * that payload and consumed, and the activity closes once the consume callback fires.
 * onActivityResult must hand results to the helper, or the purchase flow never reports back.
 * Errors show an alert and leave the activity open.
 */
package com.ixmeno.lib.wifi.purchase.google;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.wifi.R;

public class PurchaseActivity extends Activity {

	/**
	 * Created in onCreate and used by every callback below; payload is sent with the purchase and
	 * compared back in verifyPurchase.
	 */
	IabHelper helper;
	String payload;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        payload = getIntent().getStringExtra("postkey");

        Log.i("Creating IAB helper.");
        helper = new IabHelper(this, "PURCHASE_PUBLIC_KEY_PLACEHOLDER");

        helper.enableDebugLogging(true);

        Log.i("Starting setup.");
        // Setup runs asynchronously; the inventory is queried only after setup succeeds.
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


            // Check for unconsumed purchases
            Purchase sku1 = inventory.getPurchase("post_up_month");

            // The leftover purchase is consumed with a null listener, so its outcome is not
            // observed, and the purchase flow below starts without waiting for it.
            boolean isSKU1 = sku1 != null;
            Log.i("User has SKU1 = " + isSKU1);
            // Do we have consumables?
            if (isSKU1) {
                // Consume them!
            	helper.consumeAsync(sku1, null);
            }

            Log.i("Initial inventory query finished; enabling main UI.");

            // The purchase starts right after the inventory query, with no button press; the view
            // argument is not used.
            onBuyButtonClicked(null);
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
        }
        else {
            Log.i("onActivityResult handled by IABUtil.");
        }
    }
    
    // Enables or disables the "please wait" screen.
    void setWaitVisible(boolean set) {
    	// The main and wait screens always have opposite visibility, so exactly one of them shows.
    	findViewById(R.id.screen_main).setVisibility(set ? View.GONE : View.VISIBLE);
    	findViewById(R.id.screen_wait).setVisibility(set ? View.VISIBLE : View.GONE);
    }
    
    // Starts the purchase flow
    public void onBuyButtonClicked(View arg0) {
        Log.i("Buy button clicked.");

        setWaitVisible(true);
        Log.i("Launching purchase flow. payload = " + payload);
        try{
        	// If launching throws, the main screen is shown again and the flow ends there.
        	helper.launchPurchaseFlow(this, "post_up_month", 10001, mPurchaseFinishedListener, payload);
        } catch (Exception e){
            setWaitVisible(false);
        	e.printStackTrace();
        }
    }

    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.i("Purchase finished: " + result + ", purchase: " + purchase);

            // Payload verification runs only for results that are not failures; failures fall to
            // the next branch, and only verified successes reach the last one.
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

                if (purchase.getSku().equals("post_up_month")) {
                    helper.consumeAsync(purchase, consumeListener);
                    // The result is set now, but the activity closes only in consumeListener,
                    // after consumption completes.
                    setResult(result.isSuccess() ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
                }
            }
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.i("Consumption finished. Purchase: " + purchase + ", result: " + result);
            setWaitVisible(false);

            Log.i("End consumption flow.");

            // Finishes whatever the consume result was, keeping the result set earlier.
            finish();
        }
    };    

    /** Verifies the developer payload of a purchase. */
    boolean verifyPurchase(Purchase p) {
        String d = p.getDeveloperPayload();
        // Returns true only when the returned developer payload equals the one sent.
        return payload.equals(d);
    }

    void showError(String msg) {
    	Log.e("**** PAYMENT Error: " + msg);
        showAlert("Error: " + msg);
    }
    
    // generic alert of android type
    void showAlert(String msg) {
        // The alert only dismisses itself; the activity stays open under it.
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(msg);
        bld.setNeutralButton("OK", null);
        Log.i("Showing alert dialog: " + msg);
        bld.create().show();
    }

    
}
