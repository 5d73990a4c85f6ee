package stubs.device;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the device's lookup of the content providers that an app's processes run, which
 * Robolectric's package manager answers with nothing: it lists the providers that the installed
 * packages declare, as the device does. Robolectric uses it through robolectric.properties.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ProviderLookupShadow extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected List<ProviderInfo> queryContentProviders(String processName, int uid, int flags) {
        // Ignores flags, unlike Android, which filters and fills the returned providers by them.
        List<ProviderInfo> found = new ArrayList<>();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        for (PackageInfo info : pm.getInstalledPackages(PackageManager.GET_PROVIDERS)) {
            if (info.providers == null) {
                continue;
            }
            for (ProviderInfo provider : info.providers) {
                if (processName == null || (processName.equals(provider.processName)
                        && uid == provider.applicationInfo.uid)) {
                    found.add(provider);
                }
            }
        }
        return found;
    }
}
