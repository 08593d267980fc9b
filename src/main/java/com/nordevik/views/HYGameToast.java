/*
 * Shows a TextView overlaid on the activity's content view as a toast. show adds it and, for a
 * positive seconds value, schedules dismiss; dismiss removes it on the UI thread if it is still
 * attached.
 */
package com.nordevik.views;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/*
* 显示在Activity上的提示框，seconds为0时一直显示直到dismiss
* type 1显示在顶部，其余居中
* */
public class HYGameToast {

    private Activity activity;
    private TextView textView;
    private int seconds;

    public HYGameToast(Activity activity, String msg, int type, int seconds, boolean cancelable) {
        this.activity = activity;
        this.seconds = seconds;
        textView = new TextView(activity);
        textView.setText(msg);
        textView.setTextColor(Color.WHITE);
        // ARGB value: alpha 0xCC (204 of 255) over black.
        textView.setBackgroundColor(0xCC000000);
        textView.setPadding(30, 20, 30, 20);
        textView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                type == 1 ? Gravity.TOP | Gravity.CENTER_HORIZONTAL : Gravity.CENTER));
        // When cancelable, a tap dismisses early; with seconds 0 this or an explicit dismiss is
        // the only way it goes away.
        if (cancelable) {
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    /**
     * addView must run on the UI thread.
     */
    public void show() {
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(textView);
        // Multiplying by 1000L keeps the delay in long arithmetic, e.g. 3 seconds becomes 3000 ms.
        if (seconds > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, seconds * 1000L);
        }
    }

    public void dismiss() {
        // runOnUiThread lets dismiss be called from any thread; the parent check makes a second
        // dismiss, such as a tap followed by the timer, do nothing.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (textView.getParent() != null) {
                    ((ViewGroup) textView.getParent()).removeView(textView);
                }
            }
        });
    }
}
