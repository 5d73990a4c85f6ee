/*
 * Checks at startup that the host app's manifest and assets hold what this code relies on,
 * throwing ExceptionInInitializerError with a hint at the first thing missing. verify runs the
 * checks in a fixed order: debug warning, content provider (target SDK 24+ and single process),
 * install-packages permission (target SDK 26+), login activity (single process) and a bundled GIF
 * asset. Each check reads the package through PackageManager or AssetManager and keeps no state,
 * so verify can run again.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Process;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.Logger;

class ManifestChecker {
    private static final String PROVIDER_CLASS = "cn.m4399.operate.OpeFileProvider";
    private static final String INSTALL_PERMISSION = "android.permission.REQUEST_INSTALL_PACKAGES";
    private static final String LOGIN_ACTIVITY = "com.cmic.gen.sdk.view.GenLoginAuthActivity";

    private void checkProvider(Context ctx) {
        // The authority comes from the app's package, e.g. package com.example.game needs
        // com.example.game.operate.FileProvider; one entry must match both the class name and this
        // authority.
        final String TARGET_AUTHORITY = ctx.getPackageName() + ".operate.FileProvider";
        // Only providers of this package under the current process uid are listed; a null or empty
        // result goes straight to the throw.
        List<ProviderInfo> providers = ctx.getPackageManager().queryContentProviders(
                ctx.getPackageName(), Process.myUid(), 0);
        if (null != providers && providers.size() > 0) {
            try {
                for (ProviderInfo p : providers) {
                    if (PROVIDER_CLASS.equals(p.name) && TARGET_AUTHORITY.equals(p.authority)) {
                        return;
                    }
                }
            } catch (Exception ignored) {
            }
        }

        // Reached when no entry matched, or when iterating failed, since that exception is
        // ignored.
        throw new ExceptionInInitializerError(AccountProvider.TAG + ": Unexpected "
                + PROVIDER_CLASS + ", check its existence and its authority matched with '"
                + ctx.getPackageName() + ".operate.FileProvider'");
    }

    private void checkPermission(Context ctx) {
        List<String> permissions = getRequestedPermissions(ctx);
        // A failed package lookup gives an empty list, so contains is false and the error is
        // thrown as well.
        if (!permissions.contains(INSTALL_PERMISSION))
            throw new ExceptionInInitializerError("Permission '" + INSTALL_PERMISSION
                    + "' not registered in AndroidManifest.xml may cause compatibility issue on Android 8.0+");
    }

    /**
     * Returns an empty list when the package lookup fails or the app requests no permission, so
     * the caller then treats the permission as missing.
     */
    private List<String> getRequestedPermissions(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (pi.requestedPermissions == null) {
                return new ArrayList<>();
            }
            // Arrays.asList gives a fixed-size list view of the manifest array, enough for the
            // contains check.
            return Arrays.asList(pi.requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    void verify(Activity activity, boolean isDebug, boolean isMultipleProcess) {
        showDebugWarning(activity, isDebug);

        // The host's targetSdkVersion, not the device's SDK level, decides which checks apply.
        int targetSdkVersion = activity.getApplication()
                .getApplicationInfo().targetSdkVersion;

        // Android 7.0+ compatibility check
        if (targetSdkVersion >= Build.VERSION_CODES.N && !isMultipleProcess) {
            checkProvider(activity);
        }
        // Android 8.0+ compatibility check
        if (targetSdkVersion >= Build.VERSION_CODES.O) {
            checkPermission(activity);
        }

        // Like the provider check, the login activity check runs only when isMultipleProcess is
        // false.
        if (!isMultipleProcess) {
            checkActivity(activity);
        }

        // Runs whatever the flags; an earlier check that throws has already stopped verify.
        checkAsset(activity, "m4399_ope_fab_hide_animation.gif");
    }

    private void showDebugWarning(Activity activity, boolean isDebug) {
        // Both the log line and the long toast appear only when isDebug is true.
        if (!isDebug) return;

        String warning = AccountProvider.TAG + ": WARNING, please disable debug flag when App released";
        Logger.warning(warning);
        Toast.makeText(activity, warning, Toast.LENGTH_LONG).show();
    }

    private void checkActivity(Context ctx) {
        String pkgName = ctx.getPackageName();
        try {
            ActivityInfo[] activities = ctx.getPackageManager()
                    .getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES).activities;
            if (null != activities && activities.length > 0) {
                for (ActivityInfo info : activities) {
                    if (LOGIN_ACTIVITY.equals(info.name)) {
                        return;
                    }
                }
            }
        } catch (Exception ignored) {
        }

        throw new ExceptionInInitializerError(AccountProvider.TAG + ": Unexpected " + LOGIN_ACTIVITY
                + ", check whether this activity is declared in your AndroidManifest.xml");
    }

    private void checkAsset(Context context, String fileName) {
        AssetManager am = context.getAssets();
        try {
            // list("") returns only top-level entries, so the file must sit directly in the assets
            // root; the wanted name is trimmed, the entries are not.
            String[] assets = am.list("");
            for (String asset : assets) {
                if (asset.equals(fileName.trim())) {
                    return;
                }
            }
        } catch (IOException e) {
            // An IOException is printed and then treated as the asset being absent.
            e.printStackTrace();
        }

        throw new ExceptionInInitializerError(AccountProvider.TAG + ": Unexpected " + fileName
                + ", check whether it is in the assets folder");
    }
}
