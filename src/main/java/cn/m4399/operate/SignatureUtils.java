/*
 * Returns the first signing certificate bytes of the caller's own package, or null when the name
 * points to another package or the lookup fails.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class SignatureUtils {

    @SuppressLint("PackageManagerGetSignatures")
    public static byte[] getSignature(Context context, String targetPackageName) {
        byte[] signature = null;
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo;
        // This match ignores case, but the later check needs exact case, so a name differing only
        // in case gives null.
        if (context.getPackageName().equalsIgnoreCase(targetPackageName)) {
            try {
                packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return null;
            }
            if (packageInfo.packageName.equals(targetPackageName)) {
                signature = packageInfo.signatures[0].toByteArray();
            }
        }
        return signature;
    }
}
