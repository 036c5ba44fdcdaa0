/*
 * Toast-like activity that shows a message and a picture near the bottom of the screen and
 * dismisses itself after a delay. The message, toast id, registry and display time are inherited
 * fields, and the picture comes from the EXTRA_PICTURE_ID intent extra, defaulting to the app
 * icon. Content is built only when the registry holds the toast id, and a DismissTask is then
 * posted for displayTime.
 */
package com.torvibex;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.berlitz.eglish.phrasebooks.R;

public class ClickableToast extends DismissibleActivityBase implements View.OnClickListener {

    private Handler dismissHandler = new Handler();

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        View decorView = window.getDecorView();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) decorView.getLayoutParams();
        // Bottom-centred with a vertical margin of 0.1, a tenth of the screen height above the
        // bottom edge, and laid out over the full screen.
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.verticalMargin = 0.1f;
        getWindowManager().updateViewLayout(decorView, params);
        WindowManager.LayoutParams windowLayout = window.getAttributes();
        windowLayout.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_FULLSCREEN;
        window.setAttributes(windowLayout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the id is not registered, no view is set and no dismiss task is posted.
        if (toastRegistry.containsKey(toastId)) {
            Intent intent = getIntent();
            setContentView(R.layout.toast);
            findViewById(R.id.toast_frame).setOnClickListener(this);
            ((TextView) findViewById(R.id.message)).setText(message);
            ((ImageView) findViewById(R.id.BilderToast))
                    .setImageResource(intent.getIntExtra("EXTRA_PICTURE_ID", R.drawable.icon));
            // The dismiss task runs on this activity's thread once displayTime has passed.
            dismissHandler.postDelayed(new DismissTask(this), displayTime);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing turns off the exit animation, while onStart plays the appear animation.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        overridePendingTransition(R.anim.toast_appear, 0);
    }
}
