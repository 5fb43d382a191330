// Stand-in for Google Mobile Ads' AdListener: ad events, each a no-op to override; since no ad
// ever loads, none is sent.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
