// Stand-in for the device vendor's framework: its alert dialog is the platform's AlertDialog.
package com.htc.widget;

import android.app.AlertDialog;
import android.content.Context;

public class HtcAlertDialog {
    public static class Builder extends AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
