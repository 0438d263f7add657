package com.htc.wdm;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.htc.wdm.activity.WidgetList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in its host and prints what WidgetList shows (the README's start command; the
 * test command leaves it out). The host's part only: it loads the stand-ins, starts the launcher
 * activity, runs each service the app starts and idles the main looper; where a dialog asks, it
 * answers as the user would.
 */
public class StartApp extends HostTestCase {
    private WidgetList list;

    @Test
    public void start() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        list = Robolectric.buildActivity(WidgetList.class, launcher).setup().get();
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            System.out.println("(the user taps OK)");
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle();
        }
    }

    /** Runs what the app started until the main looper is idle, then prints the screen. */
    private void settle() {
        waitFor(() -> true);
        while (shadowOf(app).peekNextStartedService() != null) {
            runStartedService();
        }
        print();
    }

    private void print() {
        System.out.println("== " + ((TextView) list.findViewById(com.htc.R.id.title_text)).getText());
        ListView rows = list.findViewById(android.R.id.list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            System.out.println("  " + ((TextView) row.findViewById(R.id.widget_list_item_view_name)).getText() + " - "
                    + ((TextView) row.findViewById(R.id.widget_list_item_view_status)).getText());
        }
        TextView empty = list.findViewById(R.id.empty_list);
        if (empty.getVisibility() == View.VISIBLE) {
            System.out.println("  " + empty.getText());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof ProgressDialog && dialog.isShowing()) {
            System.out.println("[progress] " + shadowOf((ProgressDialog) dialog).getMessage());
        } else if (dialog instanceof AlertDialog && dialog.isShowing()) {
            System.out.println("[dialog] " + shadowOf((AlertDialog) dialog).getTitle() + ": "
                    + shadowOf((AlertDialog) dialog).getMessage() + " ["
                    + ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getText() + "] ["
                    + ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");
        }
    }
}
