/*
 * Tests PingIp under Robolectric against a BackendServer started before each test, whose base
 * BaseString is told to use. The ping helper starts a PingIp and keeps idling the main looper
 * until its callback hands back a PingInfoBean. The first test checks that the bean carries the
 * ping target the backend gives for the IP, and a delay under 3000. The second swaps in a host
 * that cannot be pinged and expects 3000 as the delay.
 */
package cn.callebex.n2ping.util.delay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import cn.callebex.n2ping.BaseClass.BaseString;
import cn.callebex.n2ping.bean.PingInfoBean;
import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class PingIpTest {
    BackendServer backend;
    /**
     * Keeps the static relayHost as it was before the test so tearDown can put it back; without
     * that, the "[bad" host set by one test would leak into later tests in the same JVM.
     */
    String relayHost = BackendServer.relayHost;

    @Before
    public void setUp() throws Exception {
        backend = new BackendServer(0);
        BaseString.useServer(backend.base);
    }

    @After
    public void tearDown() {
        BackendServer.relayHost = relayHost;
        backend.stop();
    }

    private PingInfoBean ping(String ip) throws InterruptedException {
        AtomicReference<PingInfoBean> got = new AtomicReference<>();
        new PingIp(ip, got::set).ping();
        // Waits at most 300 rounds of 10 ms, so about 3 s plus idle time, before failing with "no
        // ping result"; idling runs whatever has been posted to the main looper, so a result
        // delivered there can reach got.
        for (int i = 0; i < 300 && got.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("no ping result", got.get());
        return got.get();
    }

    @Test
    public void pingsTheServerThatTheBackendNamesForTheIp() throws Exception {
        PingInfoBean info = ping("127.0.0.1");
        assertEquals("127.0.0.1", info.getIp());
        assertEquals(BackendServer.relayHost, info.getPing_ip());
        assertEquals("loopback", info.getIsp());
        assertTrue(info.getPing_delay() < 3000);
    }

    @Test
    public void aServerThatCannotBePingedGives3000() throws Exception {
        // An unclosed IPv6 bracket cannot be parsed as a host, so no ping can succeed.
        BackendServer.relayHost = "[bad";
        assertEquals(3000, ping("127.0.0.1").getPing_delay());
    }
}
