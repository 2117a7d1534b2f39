/*
 * Stand-in for the UnionPay plug-in's pay page (a billing service, not rebuilt here).
 * No payment can be made through it: it always answers pay_result "fail" (unpaid).
 */
package com.unionpay.uppay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PayActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This stub shows nothing and always answers pay_result fail with RESULT_OK, unlike the
		// UnionPay plug-in's page, which waits for the user and can also answer success or cancel.
		Intent data = new Intent();
		data.putExtra("pay_result", "fail");
		setResult(RESULT_OK, data);
		finish();
	}
}
