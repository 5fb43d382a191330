/*
 * Shows the splash layout, starts a one-time Firebase read of the interstitial ad unit id,
 * requests an interstitial ad and starts a one-second timer. When the timer finishes, it picks the
 * next screen from a stored flag and finishes the splash screen.
 */
package com.velvolia.pro.fakelocation.views.activity

import android.content.Intent
import android.os.CountDownTimer
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.pixplicity.easyprefs.library.Prefs
import com.velvolia.pro.fakelocation.FakeLocationApplication
import com.velvolia.pro.fakelocation.R

class SplashActivity: BaseDrawerActivity() {

    override val layoutId: Int get() {
        return R.layout.activity_splash
    }


    /**
     * The database value is cast to a nullable String, so a missing key passes null to
     * setInterstitialAdUnitId. A cancelled read is only printed.
     */
    class CodeValueListener: ValueEventListener{
        override fun onCancelled(error: DatabaseError) {
            System.out.print(error.toString())
        }

        override fun onDataChange(dataSnapshot: DataSnapshot) {
            FakeLocationApplication.setInterstitialAdUnitId(dataSnapshot.value as String?)
        }
    }

    override fun initViews() {
        val firebaseDatabase = FirebaseDatabase.getInstance()
        val databaseReference = firebaseDatabase.getReference("intersistialCode1")
        // The read is asynchronous, so the ad id may arrive after the timer has already moved on.
        databaseReference.addListenerForSingleValueEvent(CodeValueListener())
        showInterstitialAd(false)
        SplashTimer(this, 1000, 1000).start()
        com.b.a.a.a(this)
    }
    private class SplashTimer(

        private val splashActivity:SplashActivity,
        millisInFuture: Long, countDownInterval: Long) : CountDownTimer(1000, 1000) {

        override fun onTick(millisUntilFinished: Long) {

        }

        override fun onFinish() {
            // If the flag is true, the next screen is GpsActivity. If it is false or unset, it is
            // PermissionsAllowActivity.
            val nextScreenIntent = if (Prefs.getBoolean("pref_is_permission_page_shown_or_not", false)) {
                Intent(splashActivity, GpsActivity::class.java)
            }
            else {
                Intent(splashActivity, PermissionsAllowActivity::class.java)
            }
            splashActivity.startActivity(nextScreenIntent)
            splashActivity.finish()
        }
    }
}
