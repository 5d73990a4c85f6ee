/*
 * Tests the start-up checks on the host app. ManifestChecker.verify throws
 * ExceptionInInitializerError whose message names the missing manifest entry or asset, and
 * SdkBootstrap.init runs these checks on start. Each test edits, through host(), the package info
 * that Robolectric keeps for the test app, and the next check reads those edits. The signature
 * lookup is checked the same way.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Process;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class HostChecksTest extends SdkTestCase {

    private PackageInfo host() {
        // Robolectric's mutable PackageInfo for this package; edits here are what the package
        // manager reports next.
        return shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
    }

    /**
     * Runs the check on a single-process release host and returns what it threw, or null.
     */
    private static String failure(Activity host) {
        try {
            new ManifestChecker().verify(host, false, false);
            return null;
        } catch (ExceptionInInitializerError e) {
            // The error message is what assertNames searches.
            return e.getMessage();
        }
    }

    private static void assertNames(String part, String message) {
        // A null message fails as well, so a check that passes counts as a failure here.
        assertTrue(message, message != null && message.contains(part));
    }

    @Test
    public void startStopsAtAHostThatLacksAPart() {
        // The center is set up with nulls first, so a context still null after the thrown error
        // shows that init did not finish.
        awaitQuiet();
        OperateCenter.getInstance().setup(null, null);
        host().requestedPermissions = new String[]{"android.permission.INTERNET"};
        try {
            SdkBootstrap.init(activity, config);
            fail("the SDK started");
        } catch (ExceptionInInitializerError e) {
            assertNames("REQUEST_INSTALL_PACKAGES", e.getMessage());
        }
        assertNull(OperateCenter.getInstance().getContext());
    }

    @Test
    public void startWarnsADebugHostAndLetsASecondaryProcessGoWithoutComponents() {
        awaitQuiet();
        OperateCenter.getInstance().setup(null, null);
        // A debuggable host gets a toast. The only process is package name plus ":remote", so init
        // goes ahead even though providers and activities are missing.
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        host().providers = null;
        host().activities = null;
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setProcesses(Collections.singletonList(new ActivityManager.RunningAppProcessInfo(
                activity.getPackageName() + ":remote", Process.myPid(), null)));

        SdkBootstrap.init(activity, config);
        assertNames("disable debug flag", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachMissingPartFailsAlone() {
        // The unedited test host passes and shows no toast.
        assertNull(failure(activity));
        assertNull(ShadowToast.getTextOfLatestToast());

        ProviderInfo[] providers = host().providers;
        host().providers = null;
        assertNames("OpeFileProvider", failure(activity));
        // A copy of the real provider with another authority still fails, so the check compares
        // authority, not just whether a provider is present.
        ProviderInfo other = new ProviderInfo(providers[0]);
        other.authority = "com.other.game.operate.FileProvider";
        host().providers = new ProviderInfo[]{other};
        assertNames("OpeFileProvider", failure(activity));
        host().providers = providers;

        String[] permissions = host().requestedPermissions;
        host().requestedPermissions = new String[]{"android.permission.INTERNET"};
        assertNames("REQUEST_INSTALL_PACKAGES", failure(activity));
        host().requestedPermissions = null;
        // Null permissions fail the same way as a list that lacks the permission.
        assertNames("REQUEST_INSTALL_PACKAGES", failure(activity));
        host().requestedPermissions = permissions;

        ActivityInfo[] activities = host().activities;
        // Keeping only the first activity drops one the check requires.
        host().activities = new ActivityInfo[]{activities[0]};
        assertNames("GenLoginAuthActivity", failure(activity));
        host().activities = activities;

        // BareActivity's assets lack the gif, so the message names it.
        assertNames("m4399_ope_fab_hide_animation.gif",
                failure(Robolectric.buildActivity(BareActivity.class).setup().get()));

        // Hosts built for Android before 7.0 need neither the provider nor the permission.
        activity.getApplicationInfo().targetSdkVersion = 23;
        host().providers = null;
        host().requestedPermissions = null;
        // With target 23, the host passes even with providers and permissions removed.
        assertNull(failure(activity));
    }

    @Test
    public void signatureIsTheAppsOwnOnly() {
        // Any bytes will do. The lookup returns the package's own signature bytes, and null for
        // another package name.
        Signature signature = new Signature(new byte[]{1, 2, 3});
        host().signatures = new Signature[]{signature};
        assertArrayEquals(signature.toByteArray(), SignatureUtils.getSignature(activity, activity.getPackageName()));
        assertNull(SignatureUtils.getSignature(activity, "com.other.game"));
    }

    /**
     * A host whose assets hold only the system's.
     */
    public static class BareActivity extends Activity {
        @Override
        public AssetManager getAssets() {
            // Only the system's assets, so none of the SDK's files are found.
            return Resources.getSystem().getAssets();
        }
    }
}
