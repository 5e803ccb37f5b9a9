package com.priratix.ganzhixingclient.dialog;

import android.support.design.widget.e_2;

/**
 * Calling dismiss always throws a NullPointerException, so this sheet cannot be closed through
 * dismiss.
 */
public class LockedBottomSheet extends e_2 {
    @Override
    public void dismiss() {
        // Dismissing is not supported
        throw null;
    }
}
