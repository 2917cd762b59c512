/*
 * Starts the MoPub SDK as soon as it is constructed, with the given ad unit id, debug logging and
 * legitimate interest turned off, and reports completion to the listener.
 */
package com.seldarex.arcfilemanager;

import android.content.Context;

import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;

public class MopubInit {

	public MopubInit(Context context, String id, SdkInitializationListener listener){

		MoPub.initializeSdk(context, new SdkConfiguration.Builder(id).withLogLevel(
				MoPubLog.LogLevel.DEBUG).withLegitimateInterestAllowed(false)
						.build(),
				listener);
	}
}
