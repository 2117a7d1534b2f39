/*
 * Finds or creates user_account.txt in a YuWanSdk directory on external storage and returns it, or
 * null when storage is not mounted, the directory cannot be made, or file creation throws.
 */
package com.talvora.sdk.support;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class RgSdcardData {

    public static boolean existedSDCard() {
        // Read-only or unmounted storage counts as absent.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static File createSdcardFile() {
        if (existedSDCard()) {
            File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), File.separator + "YuWanSdk" + File.separator);
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    return null;
                }
            }
            File file = new File(dir, "user_account.txt");
            try {
                if (!file.exists()) {
                    // Only an IOException yields null; a false result from createNewFile still
                    // returns the file.
                    file.createNewFile();
                }
                return file;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
