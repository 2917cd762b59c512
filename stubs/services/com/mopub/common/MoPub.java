/*
 * Stand-in for the MoPub ad SDK, which can't be had here: initialisation loads nothing and
 * reports at once that it has finished.
 */
package com.mopub.common;

import android.content.Context;

public class MoPub {

    public static void initializeSdk(Context context, SdkConfiguration configuration, SdkInitializationListener listener) {
        if (listener != null)
            listener.onInitializationFinished();
    }
}
