/*
 * Builds and shows the trial-ending and trial-expired alert dialogs over the caller's activity,
 * and sends their buy buttons to a store page. The reminder dialog is rate-limited through the
 * shared static timestamp shownTrialLast, so it appears at most once an hour in a process. The
 * expired dialog has no such limit and cannot be cancelled. Both buy buttons start a store and
 * then finish the activity. launchSamsungStore first tries the samsungapps link and falls back to
 * the market link.
 */
package com.dravania.sharelens.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/** Class to help create dialogs in the app. */
public class DialogHelper {
    /**
     * Wall-clock millis when the reminder was last shown; 0 means never, so the first call always
     * passes the one-hour check.
     */
    static long shownTrialLast = 0;
    
    private static void launchSamsungStore(final Activity activity) {
        try {
            Intent intent = new Intent();
            intent.setData(Uri
                    .parse("samsungapps://ProductDetail/com.dravania.sharelens"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            activity.startActivity(intent);
        } catch (Exception e) {
            // no samsung store, so use google play
            try {
                // Reached when starting the first intent throws; if this one throws too, the
                // exception is swallowed and nothing opens.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri
                        .parse("market://details?id=com.dravania.sharelens"));
                activity.startActivity(intent);
            } catch (Exception gpe) {
                // cancel if no market available
                return;
            }
        }
    }

    /**
     * Create and show trial finishes soon dialog
     * 
     * @param activity The activity that is currently active
     */
    static public void createAndShowTrialDialog(final Activity activity, int daysLeft) {
        // Goes on only if the last showing was over 60 * 60 * 1000 = 3,600,000 ms ago. Example:
        // shown at t, a call at t + 30 min returns here, and a call at t + 61 min shows it again.
        if(!(shownTrialLast < System.currentTimeMillis() - (60 * 60 * 1000))) {
            return;
        }
        // Stamped before the dialog is built, so the hour counts even if the user dismisses it at
        // once.
        shownTrialLast = System.currentTimeMillis();
        
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        
        builder.setMessage("Your 3 month trial of ShareLens will expire soon.\n\nPlease buy the full version to continue using the app.")
            .setTitle("Trial will end soon")
            .setPositiveButton("Buy full version", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    launchSamsungStore(activity);
                    // Finishes the calling activity right after the store attempt, whether or not
                    // any store opened.
                    activity.finish();
                }
            })
            .setNegativeButton("Remind me later", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            })
            .setCancelable(true);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Unlike the reminder, this always shows and is not cancellable, so back presses and outside
     * taps do not close it; both buttons finish the activity.
     */
    static public void createAndShowTrialExpiredDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        
        builder.setMessage("Your 3 month trial of ShareLens has expired.\n\nPlease buy the full version to continue using the app.")
            .setTitle("Trial expired")
            .setPositiveButton("Buy full version", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    launchSamsungStore(activity);
                    activity.finish();
                }
            })
            .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    activity.finish();
                }
            })
            .setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
