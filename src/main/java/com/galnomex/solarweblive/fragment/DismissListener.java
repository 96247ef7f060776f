/*
 * Dialog button listener whose only action is to dismiss the dialog it belongs to.
 */
package com.galnomex.solarweblive.fragment;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {
    DismissListener(MainFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
