/*
 * Returns true for every datagram socket without touching it, while Android's protect can return
 * false.
 */
package stub.tun;

// Stand-in for the host side of VpnService.protect(DatagramSocket) (registered for every run in
// robolectric.properties): the host JVM's sockets have no Android descriptor to hand to a VPN, and
// the TUN stand-in routes nothing, so every socket already bypasses it. Robolectric's own shadow
// answers protect(Socket) the same way; the rest of VpnService stays Robolectric's.

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.net.DatagramSocket;

@Implements(VpnService.class)
public class ShadowVpnProtect extends ShadowVpnService {
    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}
