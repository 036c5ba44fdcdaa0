package com.torvibex.container;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.container.product.Product2;

/**
 * A message about a product, under the product's name.
 */
public class MessageDialog {

    public static void show(Activity activity, String message, DialogInterface.OnClickListener onOk, Product2 product) {
        new AlertDialog.Builder(activity)
                .setTitle(product.getName())
                .setMessage(message)
                .setPositiveButton(R.string.ok, onOk)
                .show();
    }
}
