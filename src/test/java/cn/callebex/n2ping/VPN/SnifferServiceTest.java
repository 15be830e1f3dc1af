/*
 * Tests entrance/exit probing against local RelayNode servers and a BackendServer.
 * EntranceExitSniffer writes one chosen pair per group into the static list
 * CallebexCore.app_OptimalEntranceExit. SnifferService chooses again when a result flags an exit,
 * and DelayTester and DelayTestThread measure each leg of the path. Results can arrive through the
 * main looper, so tests poll with idleUntil, which runs pending main-looper tasks between sleeps.
 * setUp clears the static pair lists and starts the servers; tearDown stops the servers.
 */
package cn.callebex.n2ping.VPN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.net.probe.DelayTestThread;
import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.BaseClass.BaseString;
import cn.callebex.n2ping.BaseClass.Entrance;
import cn.callebex.n2ping.BaseClass.PathList;
import cn.callebex.n2ping.core.callebex.CallebexCore;
import cn.callebex.n2ping.core.callebex.EntranceExitSniffer;
import cn.callebex.n2ping.core.callebex.OptimalEntranceExit;
import cn.callebex.n2ping.util.delay.DelayTester;
import stub.backend.BackendServer;
import stub.relay.RelayNode;

/** Probing entrances and exits: the pick per group, re-sniff, the delay legs. */
@RunWith(RobolectricTestRunner.class)
public class SnifferServiceTest {
    /**
     * Opaque exit nat values; the tests only compare them for equality.
     */
    static final String NAT_A = "MTI3LjAwMC4wMDAuMDAx", NAT_B = "MTI3LjAwMC4wMDAuMDAy";
    BackendServer backend;
    /**
     * Both relays are set up the same way; they differ only in the delay that entrance() lists for
     * them, 300 against 5.
     */
    RelayNode slow, fast;
    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets each server take a free port, which the tests read back through base or
        // getPort.
        backend = new BackendServer(0);
        BaseString.useServer(backend.base);
        slow = new RelayNode("127.0.0.1", 0, 0, 0);
        fast = new RelayNode("127.0.0.1", 0, 0, 0);
        BaseInfo.uid = "10001";
        // Both lists are static and outlive a test, so they are emptied here before any sniffer
        // adds to them.
        CallebexCore.app_OptimalEntranceExit.clear();
        CallebexCore.app_dns_OptimalEntranceExit.clear();
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
        slow.stop();
        fast.stop();
    }

    /**
     * Builds one entrance in group "E" whose single port is the relay's; the delay is the caller's
     * value, not a measured one.
     */
    static String entrance(RelayNode relay, int delay) {
        return "{\"ip\":\"127.0.0.1\",\"ports\":[" + relay.getPort() + "],\"delay\":" + delay + ",\"ent_group\":\"E\"}";
    }

    String entrances() {
        return "[" + entrance(slow, 300) + "," + entrance(fast, 5) + "]";
    }

    /**
     * Exit addrs are numbered from 1: exits(NAT_A, NAT_B) gives addr "1-1" with NAT_A, then "1-2"
     * with NAT_B, all in exit group "X".
     */
    static String exits(String... nats) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < nats.length; i++) {
            sb.append(i > 0 ? "," : "").append("{\"addr\":\"1-").append(i + 1).append("\",\"nat\":\"").append(nats[i]).append("\",\"exit_group\":\"X\"}");
        }
        return sb.append("]").toString();
    }

    /**
     * At most 100 rounds of 100 ms, about ten seconds. A timeout returns silently, so callers
     * assert afterwards.
     */
    static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    @Test
    public void bestPairPerGroup() throws Exception {
        // Group G gets both entrances and both exits; group H gets only the slow entrance and
        // NAT_B, so H has no choice but the slow relay.
        new EntranceExitSniffer(false, app, JSONArray.parseArray(entrances()), JSONArray.parseArray(exits(NAT_A, NAT_B)), 7, 2, "G", 1, 0, 0, "").startProbing();
        new EntranceExitSniffer(false, app, JSONArray.parseArray("[" + entrance(slow, 300) + "]"), JSONArray.parseArray(exits(NAT_B)), 8, 2, "H", 2, 0, 0, "").startProbing();
        idleUntil(() -> CallebexCore.app_OptimalEntranceExit.size() == 2);
        assertEquals(2, CallebexCore.app_OptimalEntranceExit.size());
        for (OptimalEntranceExit pair : CallebexCore.app_OptimalEntranceExit) {
            // G must take the fast relay, and each total delay is at least the entrance delay
            // listed for its group: 5 for G, 300 for H.
            assertEquals(pair.getId_group_name().equals("G") ? fast.getPort() : slow.getPort(), pair.getEntrancePort());
            assertTrue(pair.getTotalDelay() >= (pair.getId_group_name().equals("G") ? 5 : 300));
        }
    }

    @Test
    public void reSniffSwitchesAwayFromAFlaggedExit() throws Exception {
        new EntranceExitSniffer(false, app, JSONArray.parseArray(entrances()), JSONArray.parseArray(exits(NAT_A)), 7, 2, "G", 1, 0, 0, "").startProbing();
        idleUntil(() -> !CallebexCore.app_OptimalEntranceExit.isEmpty());
        // The static entrance, exit and rule state is loaded with both exits, so the second
        // selection has NAT_B to move to once NAT_A is flagged.
        CallebexCore.app_array_entrance = new org.json.JSONArray(entrances());
        CallebexCore.app_dns_array_entrance = new org.json.JSONArray(entrances());
        CallebexCore.app_dns_rule_exits = new org.json.JSONArray(exits(NAT_A, NAT_B));
        CallebexCore.app_rules = "[{\"id\":7,\"group_name\":\"G\",\"group_id\":1,\"group_up_rate\":0,\"group_down_rate\":0,\"traffic_level\":\"2\",\"exits\":" + exits(NAT_A, NAT_B) + "}]";
        CallebexCore.appIsDuringResniffer = false;
        SnifferService service = Robolectric.buildService(SnifferService.class).get();
        // eventId 5 with NAT_A in data flags that exit. Afterwards the single pair must use NAT_B,
        // and app_eventId must hold "5" as a string.
        JsonObject flagged = JsonParser.parseString("{\"eventId\":5,\"data\":[\"" + NAT_A + "\"]}").getAsJsonObject();
        service.handleSniffResult(1L, 2L, flagged);
        idleUntil(() -> NAT_B.equals(CallebexCore.app_OptimalEntranceExit.get(0).getExitNat()));
        assertEquals(1, CallebexCore.app_OptimalEntranceExit.size());
        assertEquals(NAT_B, CallebexCore.app_OptimalEntranceExit.get(0).getExitNat());
        assertEquals("5", CallebexCore.app_eventId);
    }

    @Test
    public void delayOfEntranceAndExitLegs() throws Exception {
        BlockingQueue<Integer> delays = new ArrayBlockingQueue<>(2);
        DelayTester.DelayProber.detectEntrance(Executors.newSingleThreadExecutor(), "127.0.0.1", fast.getPort(), delays::add);
        DelayTester.DelayProber.detectPartDelay(Executors.newSingleThreadExecutor(), "127.0.0.1", fast.getPort(), "1-1", NAT_A, 0, delays::add);
        // 3000 is the value a refused probe yields (see the next test), so each leg must come in
        // under it; the relay must also have seen frame types 100 and 300.
        assertTrue(delays.poll(5, TimeUnit.SECONDS) < 3000);
        assertTrue(delays.poll(5, TimeUnit.SECONDS) < 3000);
        assertTrue(fast.frameTypes.contains(100) && fast.frameTypes.contains(300));
    }

    @Test
    public void aRefusedProbeGives3000AndProbesCloseTheirSockets() throws Exception {
        // With code 1 on the relay, all twenty results, ten rounds of both legs, must be exactly
        // 3000.
        fast.code = 1;
        BlockingQueue<Integer> delays = new ArrayBlockingQueue<>(20);
        ExecutorService pool = Executors.newSingleThreadExecutor();
        // Counts the process's open descriptors before the probes; afterwards the count may have
        // grown by fewer than ten across twenty probes.
        int before = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 10; i++) {
            DelayTester.DelayProber.detectEntrance(pool, "127.0.0.1", fast.getPort(), delays::add);
            DelayTester.DelayProber.detectPartDelay(pool, "127.0.0.1", fast.getPort(), "1-1", NAT_A, 0, delays::add);
        }
        for (int i = 0; i < 20; i++) assertEquals(Integer.valueOf(3000), delays.poll(5, TimeUnit.SECONDS));
        pool.shutdown();
        assertTrue(new File("/proc/self/fd").list().length - before < 10);
    }

    @Test
    public void delayTestReportsPartialLossAsAFraction() throws Exception {
        fast.replyCount = 9; // nine of ten on the exit leg
        fast.echoes = 3; // three of the five loss probes
        Entrance entrance = new Entrance();
        entrance.ip = "127.0.0.1";
        entrance.port = "" + fast.getPort();
        PathList.p_list.clear();
        // run() is called on this thread, so p_list is filled when it returns: LOST_B = 1 − 9/10 =
        // 0.1 and LOST_A = 1 − 3/5 = 0.4.
        new DelayTestThread(entrance, new org.json.JSONObject("{\"exit\":1,\"flow_id\":0,\"flow_level\":2,\"nat_ip\":\"" + NAT_A + "\",\"exit_d\":\"1-1\"}"),
                new Handler(Looper.getMainLooper())).run();
        assertEquals(0.1, ((Number) PathList.p_list.get(0).get("LOST_B")).doubleValue(), 1e-9);
        assertEquals(0.4, ((Number) PathList.p_list.get(0).get("LOST_A")).doubleValue(), 1e-9);
    }

    @Test
    public void testServiceRestartedWithoutIntentStops() {
        TestService service = Robolectric.buildService(TestService.class).create().get();
        // A null intent, as when the system restarts a sticky service, must make the service stop
        // itself.
        service.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aFailedIspDownloadIsFetchedAgainAtTheNextStart() throws Exception {
        File isp = new File(app.getExternalCacheDir(), "update/isp.txt");
        isp.getParentFile().mkdirs();
        // The stale file is there first. The failing fetch must broadcast DortevoShowDownload, and
        // the next fetch, with the backend working, must overwrite the file.
        Files.write(isp.toPath(), "stale\n".getBytes());
        backend.ispFileFails = true;
        SnifferService service = Robolectric.buildService(SnifferService.class).create().get();
        service.fetchIspInfo();
        idleUntil(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "DortevoShowDownload".equals(i.getAction())));
        backend.ispFileFails = false;
        service.fetchIspInfo();
        idleUntil(() -> isp.length() > "stale\n".length());
        assertTrue(new String(Files.readAllBytes(isp.toPath())).startsWith("2130706432\t"));
    }
}
