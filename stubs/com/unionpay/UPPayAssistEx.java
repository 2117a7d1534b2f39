/*
 * Stand-in for the UnionPay payment plug-in (a billing service, not rebuilt here).
 * startPayByJAR starts the stand-in's PayActivity for a result, as the plug-in starts its own
 * pay page; the answer comes back to the caller's onActivityResult as "pay_result".
 */
package com.unionpay;

import android.app.Activity;
import android.content.Intent;

public class UPPayAssistEx {
	public static final int REQUEST_CODE = 10;

	public static int startPayByJAR(Activity activity, Class<?> payActivity, String spId,
			String sysProvider, String orderInfo, String mode) {
		Intent intent = new Intent(activity, payActivity);
		intent.putExtra("tn", orderInfo);
		intent.putExtra("mode", mode);
		activity.startActivityForResult(intent, REQUEST_CODE);
		return 0;
	}
}
