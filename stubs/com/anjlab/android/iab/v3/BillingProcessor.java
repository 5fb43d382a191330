// Stand-in for the in-app billing library's BillingProcessor: a store that answers unpaid.
// It is ready right after construction (the handler's a() is posted to the main thread); a
// purchase buys nothing and reports a billing error to the handler; no product is purchased
// unless a test marks it with setPurchasedForTest.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class BillingProcessor {

    /**
     * The error code reported for every purchase: billing unavailable (Play billing's code 3).
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private static final Set<String> purchasedForTest = new HashSet<>();

    private final IBillingHandler handler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean initialized;
    private boolean released;

    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        this.handler = handler;
        // The license key is ignored in this stub, while the library uses it to verify purchase
        // signatures.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (released) {
                    return;
                }
                initialized = true;
                BillingProcessor.this.handler.a();
            }
        });
    }

    /**
     * This stand-in is always there to answer.
     */
    public static boolean isIabServiceAvailable(Context context) {
        // The library checks that Play's billing service can be bound, but this stub always
        // answers true.
        return true;
    }

    /**
     * For tests only: marks a product as bought (or not) for every BillingProcessor.
     */
    public static void setPurchasedForTest(String productId, boolean purchased) {
        if (purchased) {
            purchasedForTest.add(productId);
        } else {
            purchasedForTest.remove(productId);
        }
    }

    /**
     * isInitialized: true once the ready callback has been sent.
     */
    public boolean e() {
        return initialized;
    }

    /**
     * Whether the owned products are loaded: they are, once initialized.
     */
    public boolean d() {
        return initialized;
    }

    /**
     * isPurchased: false unless a test marked the product.
     */
    public boolean b(String productId) {
        return purchasedForTest.contains(productId);
    }

    /**
     * Buys nothing: reports BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE to the handler on the main
     * thread.
     */
    public boolean purchase(Activity activity, String productId) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!released) {
                    handler.a(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
                }
            }
        });
        return false;
    }

    /**
     * No purchase flow is ever started, so no result is this processor's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Callbacks not yet delivered are dropped.
     */
    public void release() {
        released = true;
        mainHandler.removeCallbacksAndMessages(null);
    }

    public interface IBillingHandler {
        /**
         * A product was purchased.
         */
        void a(String productId);

        /**
         * Billing failed with this error code.
         */
        void a(int errorCode);

        /**
         * Billing is ready.
         */
        void a();
    }
}
