package com.velvolia.pro.fakelocation.views.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.pixplicity.easyprefs.library.Prefs;
import com.velvolia.pro.fakelocation.R;
import com.velvolia.pro.fakelocation.mock.MockingLauncher;
import com.velvolia.pro.fakelocation.util.AppUtils;
import com.velvolia.pro.fakelocation.util.MapLocationHelper;

public final class TemporaryActivityForProcessCommunication extends Activity {
    private static String extraRunAutofix;
    private static String extraShare;
    public static final TemporaryActivityForProcessCommunication.Companion Companion;

    public static final String getExtraRunAutofix() {
        return extraRunAutofix;
    }

    public static final String getExtraShare() {
        return extraShare;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The autofix extra is checked first. If both extras are present, only the autofix runs.
        if (this.getIntent().hasExtra(extraRunAutofix)) {
            MockingLauncher.startLocationProviders(null, this);
        } else if (this.getIntent().hasExtra(extraShare)) {
            // 0.0 is passed with each key.
            double latitude = Prefs.getDouble("pref_last_latitude", 0.0);
            double longitude = Prefs.getDouble("pref_last_longitude", 0.0);
            Context context = this;
            // The text has three blocks separated by blank lines: the address, then "lat, lon"
            // (for example "48.85, 2.35"), then the store URL. The package name in the URL is the
            // two string resources joined together.
            String shareLocationText = MapLocationHelper.getAddressFromLocation(context, latitude, longitude) + "\n\n" + latitude + ", " + longitude + "\n\n" + "http://play.google.com/store/apps/details?id=" + this.getResources().getString(R.string.appRealPackageName) + this.getResources().getString(R.string.appRealPackageName2);
            AppUtils.copyToClipboard(context, shareLocationText);
            Toast.makeText(context, this.getResources().getString(R.string.current_location_copied), Toast.LENGTH_LONG).show();
        }

        // Runs in every case, even with neither extra, so this activity never stays on screen.
        this.finish();
    }

    static {
        Companion = new Companion((byte) 0);
        extraRunAutofix = "extra_run_autofix";
        extraShare = "extra_share";
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte marker) {
            this();
        }
    }
}
