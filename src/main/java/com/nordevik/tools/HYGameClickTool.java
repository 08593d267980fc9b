/*
 * Wraps a Runnable as a click listener that can drop clicks arriving within one second of the last
 * accepted click.
 */
package com.nordevik.tools;

import android.view.View;

public class HYGameClickTool {

    private static final long REPEAT_INTERVAL = 1000;

    /*
    * 绑定点击事件，ignoreRepeat为true时忽略过快的重复点击
    * */
    public static void bind(View view, final Runnable action, final boolean ignoreRepeat) {
        view.setOnClickListener(new View.OnClickListener() {
            // Each bound view gets its own timestamp, so throttling is per view; starting at zero
            // lets the first click pass.
            private long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                long now = System.currentTimeMillis();
                if (ignoreRepeat && now - lastClickTime < REPEAT_INTERVAL) {
                    return;
                }
                lastClickTime = now;
                action.run();
            }
        });
    }
}
