/*
 * A plain AppCompatButton subclass used for the catalog's download button; it has only the
 * constructor that layout inflation calls.
 */
package com.evrivo.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * The button of a base in the catalog: download, progress, retry (see DownloadButtonHolder).
 */
public class DownloadButton extends AppCompatButton {

    public DownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
