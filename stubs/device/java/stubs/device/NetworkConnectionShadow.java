package stubs.device;

import android.net.Network;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Stands in for the device's connection over a given network, which fails on the JVM (it lacks the
 * per-network name lookup that Network.openConnection uses): the connection goes out as a plain one.
 * Robolectric uses it through robolectric.properties.
 */
@Implements(Network.class)
public class NetworkConnectionShadow extends ShadowNetwork {

    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        // Not bound to this network, unlike Android's.
        return url.openConnection();
    }
}
