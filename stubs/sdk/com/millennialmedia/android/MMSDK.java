// Stand-in for the Millennial Media ad SDK: no ad network is reached. It lets the screens start
// the SDK and give their banner view its default id, and logs each call under the tag "MMSDK".
package com.millennialmedia.android;

import android.content.Context;
import android.util.Log;

public class MMSDK {

	static final String TAG = "MMSDK";
	private static final int DEFAULT_AD_ID = 0xad;

	public static void initialize(Context context) {
		Log.i(TAG, "initialize " + context.getClass().getSimpleName());
	}

	public static int getDefaultAdId() {
		return DEFAULT_AD_ID;
	}
}
