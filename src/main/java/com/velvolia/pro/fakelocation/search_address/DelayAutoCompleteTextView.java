package com.velvolia.pro.fakelocation.search_address;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;

public class DelayAutoCompleteTextView extends AppCompatAutoCompleteTextView {
    /**
     * Filtering waits this many milliseconds after the last keystroke.
     */
    private int delayMillis = 750;
    private final Handler filterHandler;

    public DelayAutoCompleteTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // Runs the real filtering once no new input arrived during the delay
        filterHandler = new Handler() {
            @Override
            public final void handleMessage(Message message) {
                DelayAutoCompleteTextView.super.performFiltering((CharSequence) message.obj, message.arg1);
            }
        };
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        // Dropping the pending message restarts the wait, so only the last text typed within the
        // delay is filtered.
        filterHandler.removeMessages(100);
        // arg1 is not set here, so handleMessage receives 0 as the key code.
        filterHandler.sendMessageDelayed(filterHandler.obtainMessage(100, text), delayMillis);
    }

    @Override
    public void onFilterComplete(int count) {
        super.onFilterComplete(count);
    }
}
