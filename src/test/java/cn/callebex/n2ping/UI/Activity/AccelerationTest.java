/*
 * Drives one whole acceleration under Robolectric: a phone login on the local backend, VPN consent
 * through the speed tab, the sniffer and VPN services started by hand, a DNS query written into
 * the TUN channel and answered through the relay and a local DNS socket, then the stop and the
 * last-run report. The steps must run in this order: login before MainActivity opens, consent
 * before the services start, and the TUN up before any packet is written. The relay port list, the
 * TUN driver and the service's running flag are static, so the teardown puts them back for later
 * tests.
 */
package cn.callebex.n2ping.UI.Activity;

import static cn.callebex.n2ping.core.service.HijackVpnServiceTest.port;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.time.Duration;

import cn.callebex.n2ping.R;
import cn.callebex.n2ping.UI.Fragment.SpeedFragment;
import cn.callebex.n2ping.VPN.SnifferService;
import cn.callebex.n2ping.WebAPI.WebAPI;
import cn.callebex.n2ping.bean.LastSpeedDetailBean;
import cn.callebex.n2ping.core.service.HijackVpnService;
import cn.callebex.n2ping.core.service.HijackVpnServiceTest;
import cn.callebex.n2ping.util.CallebexWebAPI;
import cn.callebex.n2ping.util.LoginResponseParser;
import dnsmessage.DnsMessage;
import netcodec.IpPacket;
import netcodec.NetUtils;
import stub.backend.BackendServer;
import stub.relay.RelayNode;
import stub.tun.ShadowTunBuilder;
import util.core.RecordParser;

/** Start, data and stop of an acceleration from the tab, on the backend, relay and TUN stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AccelerationTest extends AccountTestBase {
    /**
     * Keeps the backend's static relay port list as it was before the test, so the teardown can
     * restore it after the test points it at its own relay.
     */
    final int[] relayPorts = BackendServer.relayPorts;
    RelayNode relay;
    DatagramSocket dns;

    @After
    public void stopStandIns() throws Exception {
        // These are statics and would outlive the test, so a later test would see this run's
        // service as running and its TUN driver still set.
        HijackVpnService.running = false;
        ShadowTunBuilder.driver = null;
        BackendServer.relayPorts = relayPorts;
        // Null checks, because a test that fails before creating the relay or the socket still
        // runs this teardown.
        if (relay != null) relay.stop();
        if (dns != null) dns.close();
    }

    /** Android's part: the service the app asks to start is created and started. */
    static <T extends Service> T startService(Class<T> type) {
        Intent[] asked = new Intent[1];
        await(type.getSimpleName(), () -> {
            // Robolectric only records startService calls and does not run them, so this polls the
            // recorded queue until an intent for this class turns up; queued intents for other
            // classes are taken and dropped.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next != null && next.getComponent().getClassName().equals(type.getName())) asked[0] = next;
            return asked[0] != null;
        });
        // Builds the service from the intent the app sent, so it sees the app's extras, then runs
        // onCreate and onStartCommand with flags 0 and start id 1, and returns the instance.
        return Robolectric.buildService(type, asked[0]).create().startCommand(0, 1).get();
    }

    @Test
    public void tabStartsCarriesDnsThroughTheRelayAndStops() throws Exception {
        // A relay on an ephemeral loopback port; its real port is then the only one the backend
        // hands out, so the app must pick this relay.
        relay = new RelayNode("127.0.0.1", 0, 0, 0);
        BackendServer.relayPorts = new int[]{relay.getPort()};
        dns = new DatagramSocket(53, InetAddress.getByName("127.0.0.53"));
        // Answers DNS queries on a background thread, because the service's forwarded query
        // arrives while the test thread is waiting.
        RelayNode.thread(() -> HijackVpnServiceTest.serveUdp(dns, HijackVpnServiceTest::dnsAnswer));
        // Asks the backend for a LOGIN code; awaitCode reads it from the backend's records, so no
        // SMS is involved.
        call(cb -> WebAPI.verifyPhoneCode(WebAPI.buildSmsCodePayload("86", "13800138000", "LOGIN", "v"), cb));
        String code = awaitCode("86", "13800138000", "LOGIN");
        String[] login = new String[1];
        WebAPI.smsLogin("13800138000", "86", code, new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onSuccess(String result) {
                login[0] = result;
            }
        });
        await("login", () -> login[0] != null);
        // Fills BaseInfo the way the app does after a login, so MainActivity opens signed in.
        LoginResponseParser.parseLoginResponse(login[0]);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.fl_speed_before).performClick(); // no VPN consent yet: explainer, then the system prompt
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_first_connect).performClick();
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        // A null prepare result means consent is already held, so the RESULT_OK delivered next
        // carries the start on into the services.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, null);
        // Cleared so that the wait below is met only by records the sniffer loads in this run.
        RecordParser.getRecords().clear();
        startService(SnifferService.class);
        HijackVpnService service = startService(HijackVpnService.class);
        await("ISP file", () -> !RecordParser.getRecords().isEmpty()); // fetched and parsed by the sniffer
        // The first record's own first value must be found at index 0, so the range lookup agrees
        // with the parsed list.
        assertEquals(0, HijackVpnService.findIpRange(RecordParser.getRecords(), RecordParser.getRecords().get(0).first));
        await("TUN", () -> ShadowTunBuilder.driver() != null);
        DatagramChannel tun = ShadowTunBuilder.driver();
        // Non-blocking, so reads return at once when no packet is waiting instead of stalling the
        // test thread.
        tun.configureBlocking(false);
        Thread.sleep(1200); // the service starts reading one second after the TUN is up

        // A UDP packet (protocol 17) from port 41000 to the local DNS socket; the reply is matched
        // by that source port.
        tun.write(ByteBuffer.wrap(HijackVpnServiceTest.packet(17, 41000, "127.0.0.53", 53, 8, HijackVpnServiceTest.dnsQuery("a.game.test")).data));
        IpPacket answer = HijackVpnServiceTest.await(tun, ip -> ip.getProtocol() == 17 && port(ip, 2) == 41000);
        // Skips 28 bytes, a 20-byte IPv4 header plus an 8-byte UDP header, so the slice is just
        // the DNS message; its length is the total length minus the same 28.
        DnsMessage reply = DnsMessage.parse(ByteBuffer.wrap(answer.data, 28, answer.getTotalLength() - 28).slice());
        // The first answer's data, read as an unsigned 32-bit address, must equal 127.0.0.7.
        assertEquals(NetUtils.ipStringToLong("127.0.0.7"), NetUtils.readUnsignedInt(reply.answers[0].data, 0));
        assertTrue(relay.frameTypes.contains(400));

        TextView timer = activity.findViewById(R.id.tv_timer);
        String shown = timer.getText().toString();
        // Two seconds of main-looper time must move the timer on, so the text read before has to
        // differ from the text after.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shown.matches("\\d\\d:\\d\\d:\\d\\d"));
        assertNotEquals(shown, timer.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_speed_after).getVisibility());
        for (String flow : new String[]{"upFlow", "downloadFlow"}) { // the traffic the service counted, in the tab
            // The counters are private, so they are read by reflection; both must be above zero
            // after the DNS exchange.
            Field f = SpeedFragment.class.getDeclaredField(flow);
            f.setAccessible(true);
            assertTrue(f.getDouble(activity.speedFragment) > 0);
        }

        activity.findViewById(R.id.fl_speed_after).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(HijackVpnService.running);
        tun.write(ByteBuffer.wrap(new byte[20])); // wakes the read loop
        // The service must end by calling stopSelf, not just by being stopped from outside.
        await("service stopped", () -> shadowOf(service).isStoppedBySelf());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_speed_before).getVisibility());
        // Stopping resets the timer display to zero.
        assertEquals("00:00:00", timer.getText().toString());

        // 3 s after the stop the last acceleration is offered; its report shows this run
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_last_accel_detail).performClick();
        Intent next;
        // Skips any other activity started meanwhile and keeps the first intent for
        // LastSpeedDetailActivity.
        do next = shadowOf(activity).getNextStartedActivity();
        while (!LastSpeedDetailActivity.class.getName().equals(next.getComponent().getClassName()));
        LastSpeedDetailBean run = next.getParcelableExtra("detailBean");
        // The report screen is built from the same intent, so what it shows must match the bean
        // taken from that intent.
        LastSpeedDetailActivity report = Robolectric.buildActivity(LastSpeedDetailActivity.class, next).setup().get();
        // The run lasted only seconds, so the recorded time has zero hours and zero minutes.
        assertTrue(run.getSpeedTime().matches("00:00:\\d\\d"));
        assertEquals(run.getSpeedTime(), ((TextView) report.findViewById(R.id.tv_speed_time)).getText().toString());
        assertEquals(run.getDownloadFlow(), ((TextView) report.findViewById(R.id.tv_down_flow)).getText().toString());
    }
}
