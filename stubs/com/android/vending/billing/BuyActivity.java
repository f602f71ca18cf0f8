/*
 * Stand-in for the Play Store's purchase screen. No payment can be made here: it answers
 * RESULT_CANCELED with RESPONSE_CODE 1 (user cancelled) and finishes.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BuyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent();
        data.putExtra("RESPONSE_CODE", InAppBillingService.RESULT_USER_CANCELED);
        setResult(RESULT_CANCELED, data);
        finish();
    }
}
