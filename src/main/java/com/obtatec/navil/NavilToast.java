/*
 * Shows short toasts from any thread by posting to G.sMainThreadHandler. Each overload reads
 * G.sNavilActivity when its runnable runs on that handler, not when showMessage is called.
 */
package com.obtatec.navil;

import android.content.Context;
import android.widget.Toast;

public class NavilToast {

    public static void showMessage(final int textId) {
        G.sMainThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                // Because the activity is read inside run(), a toast queued before the activity is
                // set, or after it is cleared, is skipped.
                Context context = G.sNavilActivity;
                if (context != null) {
                    Toast.makeText(context, context.getString(textId), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public static void showMessage(final int textId, final String prefixString) {
        G.sMainThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                Context context = G.sNavilActivity;
                if (context != null) {
                    // getString(textId, prefixString) formats the string resource with
                    // prefixString as its format argument.
                    Toast.makeText(context, context.getString(textId, prefixString),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public static void showMessage(final String message) {
        G.sMainThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                Context context = G.sNavilActivity;
                // If the context is null, the message is dropped.
                if (context != null) {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
