package com.velvolia.pro.fakelocation.views.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velvolia.pro.fakelocation.FakeLocationApplication;
import com.velvolia.pro.fakelocation.R;

import java.util.HashMap;
import java.util.Map;

public final class RepairPlayServicesActivity extends BaseDrawerActivity {
    private HashMap viewCache;

    @Override
    public final int getLayoutId() {
        return R.layout.activity_repaire_play_services;
    }

    @Override
    public final void initViews() {
        // Without the remote strings, the screen has no text to show, so it closes immediately.
        Map remoteStrings = FakeLocationApplication.getRemoteStrings();
        if (remoteStrings == null) {
            finish();
        } else {
            TextView textView = (TextView) findViewCached(R.id.playServicesVersionTitleTextView);
            if (textView != null) {
                Map strings = FakeLocationApplication.getRemoteStrings();
                // A missing key gives null, which clears the text.
                String title = strings != null ? (String) strings.get("play_services_version_june_title") : null;
                textView.setText(title);
            }

            textView = (TextView) findViewCached(R.id.playServicesVersionDescriptionTextView);
            if (textView != null) {
                Map strings = FakeLocationApplication.getRemoteStrings();
                String description = strings != null ? (String) strings.get("play_services_version_june_description") : null;
                textView.setText(description);
            }

            Button button = (Button) findViewCached(R.id.downgradeButton);
            if (button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        // Finishing after starting the next screen keeps this one off the back
                        // stack.
                        startActivity(new Intent(RepairPlayServicesActivity.this, DowngradePlayServicesActivity.class));
                        finish();
                    }
                });
            }

            button = (Button) findViewCached(R.id.exitButton);
            if (button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        finish();
                    }
                });
            }

        }
    }

    /**
     * Caches lookups by id for the activity's lifetime. A null result is stored too, but get then
     * returns null again, so a missing view is looked up on every call.
     */
    @Override
    public final View findViewCached(int viewId) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(Integer.valueOf(viewId));
        if (view == null) {
            view = this.findViewById(viewId);
            this.viewCache.put(Integer.valueOf(viewId), view);
        }

        return view;
    }
}
