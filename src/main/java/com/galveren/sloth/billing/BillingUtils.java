/*
 * Holds two billing helpers and the purchase-state enum that the billing classes share. One helper
 * turns the packaged "galveren.sloth" asset into the text that PurchaseActivity hands to
 * BillingClient. The other asks MainService, through an intent, for the purchase state of one SKU.
 */
package com.galveren.sloth.billing;

import android.content.Context;
import android.content.Intent;

import com.galveren.sloth.CrashReporter;
import com.galveren.sloth.MainService;
import com.galveren.sloth.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class BillingUtils {

    /**
     * Intent action that queryPurchaseState sends to MainService.
     */
    private static final String ACTION_BILLING_GET_PURCHASE_STATE = "ACTION_BILLING_GET_PURCHASE_STATE";

    /**
     * UNKNOWN is what PurchaseStateRegistry returns for a SKU that has never been set.
     */
    public enum PurchaseState {
        PURCHASED,
        NOT_PURCHASED,
        UNKNOWN;
    }

    /**
     * Decrypts the "galveren.sloth" asset with DES, keyed from the R.string.sloth text, and
     * decodes the bytes with the platform charset. Any failure is reported and returns null, which
     * callers pass straight to BillingClient.
     */
    public static String readEncryptedAssetText(Context context) {

        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open("galveren.sloth");
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at the end of the stream, which ends the loop; each chunk is
            // appended to the buffer until the whole asset is in memory.
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
            byte[] encrypt = outputStream.toByteArray();
            SecureRandom random = new SecureRandom();
            // DESKeySpec takes the first 8 bytes of the string's platform-charset bytes as the key
            // and throws InvalidKeyException if there are fewer than 8; the catch below turns that
            // into a null result.
            DESKeySpec desKeySpec = new DESKeySpec(context.getString(R.string.sloth).getBytes());
            SecretKeyFactory factory = SecretKeyFactory.getInstance("des");
            SecretKey secretKey = factory.generateSecret(desKeySpec);
            // Only the algorithm name is given, so the mode and padding are the security
            // provider's defaults, and the asset must have been encrypted with the same ones.
            Cipher cipher = Cipher.getInstance("des");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, random);
            byte[] raw = cipher.doFinal(encrypt);
            String z = new String(raw);
            return z;
        } catch (Throwable e) {
            CrashReporter.report("BILLING", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    CrashReporter.report("BILLING", e);
                }
            }
        }
        // Reached only after a failure has been reported.
        return null;
    }

    public static void queryPurchaseState(Context context, String sku) {
        // The SKU goes as the "sku" extra; the state is not returned here.
        Intent intent = new Intent(ACTION_BILLING_GET_PURCHASE_STATE, null, context, MainService.class);
        intent.putExtra("sku", sku);
        context.startService(intent);
    }
}
