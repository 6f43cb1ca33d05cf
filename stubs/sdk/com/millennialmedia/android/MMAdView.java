// Stand-in for the Millennial Media banner view: no ad is fetched. Asked for an ad, it shows a
// plain grey placeholder where the banner goes and logs the request under the tag "MMSDK".
package com.millennialmedia.android;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class MMAdView extends View {

	public MMAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void getAd() {
		setBackgroundColor(Color.LTGRAY);
		Log.i(MMSDK.TAG, "getAd " + getContext().getClass().getSimpleName());
	}
}
