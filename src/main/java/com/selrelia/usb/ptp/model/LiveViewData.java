package com.selrelia.usb.ptp.model;

import android.graphics.Bitmap;

/** One live-view frame of the camera. */
public class LiveViewData {
    public final Bitmap bitmap;

    /**
     * The bitmap is stored as given, so every holder of this frame shares the same Bitmap.
     */
    public LiveViewData(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
