/*
 * Holds the process-wide state that screens, services and mocking threads share through static
 * fields: the instance and context, the running mocking threads, the joystick speed and bearing,
 * and whether secure mocking applies. At start it builds the preference store and asks the
 * realtime database once each for the config node, the localized text node and the remote text
 * node. Each answer replaces its static map. A map stays null until its answer arrives, and also
 * when the node is missing or not an object, so readers must handle null. Because the listeners
 * fire only once, later changes in the database are not seen by this process.
 */
package com.velvolia.pro.fakelocation;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.pixplicity.easyprefs.library.Prefs;
import com.velvolia.pro.fakelocation.joystick.MockLocationThread;
import com.velvolia.pro.fakelocation.joystick.SystemAppThread;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's Application: shared state for screens, services and mocking threads, and the remote
 * texts and settings loaded from the realtime database at start.
 */
public class FakeLocationApplication extends Application {

    private static final String TAG = "FakeLocationApplication";

    public static FakeLocationApplication instance;
    public static Context appContext;

    /**
     * Interstitial ad unit from the database; null or empty means the string resource is used.
     */
    public static String interstitialAdUnitId;

    /**
     * Remote settings (e.g. "isShowTutorial"); null until the database answered.
     */
    public static Map<String, Object> configMap;

    private static Map<String, String> localizedStrings;
    private static Map<String, String> remoteStrings;

    public static MockLocationThread mockLocationThread;
    public static SystemAppThread systemAppThread;

    /**
     * Set by the joystick mover, read and reset by the location push.
     */
    private static volatile double speedValue;
    /**
     * Volatile like speedValue, so a value set on the joystick thread is seen by the pushing
     * thread, and each double is read and written whole.
     */
    private static volatile double bearingValue;

    /**
     * True while the secure mocking screen applies the mock.
     */
    public static volatile boolean isSecureMockingActivityVisible;

    private InterstitialAd interstitialAd;

    @Override
    public void onCreate() {
        super.onCreate();
        // Built first because the mock providers and screens read Prefs; it uses the default
        // shared preferences file.
        new Prefs.Builder().setContext(this).setUseDefaultSharedPreference(true).build();
        instance = this;
        appContext = getApplicationContext();

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        // Each node is read once. A failed read only logs, leaving its field as it was.
        database.getReference("config").addListenerForSingleValueEvent(new ConfigListener());
        database.getReference("localizedStrings").addListenerForSingleValueEvent(new StringsListener(true));
        database.getReference("remoteStrings").addListenerForSingleValueEvent(new StringsListener(false));
    }

    public static void setInterstitialAdUnitId(String value) {
        interstitialAdUnitId = value;
    }

    public InterstitialAd getInterstitialAd() {
        return interstitialAd;
    }

    public void setInterstitialAd(InterstitialAd interstitialAd) {
        this.interstitialAd = interstitialAd;
    }

    /**
     * Texts of the downgrade screen (step_* keys); null until loaded.
     */
    public static Map<String, String> getLocalizedStrings() {
        return localizedStrings;
    }

    /**
     * Texts of the repair screen (play_services_version_june_* keys); null until loaded.
     */
    public static Map<String, String> getRemoteStrings() {
        return remoteStrings;
    }

    public static double getSpeedValue() {
        return speedValue;
    }

    public static void setSpeedValue(double value) {
        speedValue = value;
    }

    public static double getBearingValue() {
        return bearingValue;
    }

    public static void setBearingValue(double value) {
        bearingValue = value;
    }

    public static void setMockingEnabled(boolean enabled) {
        isSecureMockingActivityVisible = enabled;
    }

    public static boolean isSecureMockingEnabled() {
        return isSecureMockingActivityVisible;
    }

    private static class ConfigListener implements ValueEventListener {
        @Override
        @SuppressWarnings("unchecked")
        public void onDataChange(DataSnapshot snapshot) {
            Object value = snapshot.getValue();
            // A node holding a single value or nothing is skipped, so configMap keeps its earlier
            // value, which is null at start.
            if (value instanceof Map) {
                configMap = (Map<String, Object>) value;
            }
        }

        @Override
        public void onCancelled(DatabaseError error) {
            Log.w(TAG, "config not loaded: " + error);
        }
    }

    /**
     * Keeps a node of texts as a map of strings.
     */
    private static class StringsListener implements ValueEventListener {
        private final boolean localized;

        StringsListener(boolean localized) {
            this.localized = localized;
        }

        @Override
        public void onDataChange(DataSnapshot snapshot) {
            Object value = snapshot.getValue();
            if (!(value instanceof Map)) {
                return;
            }
            // Keys and values are turned into text with String.valueOf, so a number 3 becomes "3"
            // and a nested object becomes its map text; entries with null values are dropped.
            Map<String, String> strings = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (entry.getValue() != null) {
                    strings.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                }
            }
            // The flag given in onCreate picks the field. The filled map replaces the old one
            // whole, so a reader gets either the old map or the complete new one.
            if (localized) {
                localizedStrings = strings;
            } else {
                remoteStrings = strings;
            }
        }

        @Override
        public void onCancelled(DatabaseError error) {
            Log.w(TAG, "strings not loaded: " + error);
        }
    }
}
