/*
 * A bottom-sheet dialog whose dismiss() throws a NullPointerException rather than closing the
 * sheet.
 */
package com.priratix.ganzhixingclient.dialog;

import android.content.Context;
import android.support.design.widget.BottomSheetDialog;

public class LockedBottomSheet extends BottomSheetDialog {
    public LockedBottomSheet(Context context) {
        super(context);
    }

    @Override
    public void dismiss() {
        // Dismissing is not supported
        throw null;
    }
}
