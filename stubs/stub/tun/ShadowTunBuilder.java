/*
 * Each call to establish makes a fresh loopback channel pair and puts the device channel's
 * descriptor number into the returned PFD's file, so the service's reads and writes land on that
 * socket. driver and device always hold the latest pair.
 */
package stub.tun;

// Stand-in for the TUN device: a Robolectric shadow of VpnService.Builder (registered for every run
// in robolectric.properties) whose establish() hands the service one end of a connected loopback UDP
// pair: each read/write on a UDP socket is one datagram, i.e. one IP packet, as on a TUN. The other
// end (driver()) is the kernel side: write raw IPv4 packets in, read what comes back.

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileDescriptor;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    public static DatagramChannel driver, device;
    // Kept for good: the service closes the descriptor number itself, so a collected channel must
    // not close it again after the number is reused.
    static final List<DatagramChannel> devices = new ArrayList<>();
    @RealObject VpnService.Builder builder;

    public static DatagramChannel driver() {
        return driver;
    }

    /**
     * The four builder setters ignore their arguments and return the builder. On Android,
     * addAddress and addRoute throw IllegalArgumentException for an invalid address or prefix, and
     * addDisallowedApplication throws NameNotFoundException for a package that is not installed.
     */
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        driver = DatagramChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
        device = DatagramChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
        devices.add(device);
        device.connect(driver.getLocalAddress());
        driver.connect(device.getLocalAddress());
        // The service reads and writes the descriptor the PFD hands out: point the shadow's file at
        // the device socket's descriptor, found through /proc (Linux).
        File placeholder = File.createTempFile("tun", null);
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(placeholder, ParcelFileDescriptor.MODE_READ_WRITE);
        placeholder.delete(); // the open descriptor keeps it until it is closed
        Object shadow = Shadow.extract(pfd);
        Method getFile = shadow.getClass().getDeclaredMethod("getFile");
        getFile.setAccessible(true);
        RandomAccessFile file = (RandomAccessFile) getFile.invoke(shadow);
        Field fdNumber = FileDescriptor.class.getDeclaredField("fd");
        fdNumber.setAccessible(true);
        fdNumber.setInt(file.getFD(), socketFd(((InetSocketAddress) device.getLocalAddress()).getPort()));
        return pfd;
    }

    static int socketFd(int port) throws Exception {
        String inode = null;
        for (String table : new String[]{"/proc/net/udp", "/proc/net/udp6"}) {
            for (String line : Files.readAllLines(Paths.get(table))) {
                String[] f = line.trim().split("\\s+");
                if (f[1].endsWith(String.format(":%04X", port))) inode = f[9];
            }
        }
        try (java.util.stream.Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            for (Path p : (Iterable<Path>) fds::iterator) {
                try {
                    if (Files.readSymbolicLink(p).toString().equals("socket:[" + inode + "]")) {
                        return Integer.parseInt(p.getFileName().toString());
                    }
                } catch (Exception e) {
                    // fd closed meanwhile
                }
            }
        }
        throw new IllegalStateException("no fd for udp port " + port);
    }
}
