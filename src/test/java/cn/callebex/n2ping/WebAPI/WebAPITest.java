package cn.callebex.n2ping.WebAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.BaseClass.BaseString;
import cn.callebex.n2ping.util.CallebexWebAPI;
import cn.callebex.n2ping.util.LoginResponseParser;
import stub.backend.BackendServer;
import util.core.JsonDecoder;

@RunWith(RobolectricTestRunner.class)
public class WebAPITest {
    BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = new BackendServer(0);
        BaseString.useServer(backend.base);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Collects what the callback got; on the main thread only. */
    static class Reply extends CallebexWebAPI.CallebexCallback {
        String raw;
        JSONObject json;
        Throwable error;
        boolean onMain, done;

        @Override
        public void onSuccess(String result) {
            raw = result;
            json = JsonDecoder.decodeJson(result);
            onMain = Looper.myLooper() == Looper.getMainLooper();
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            error = ex;
        }

        @Override
        public void onFinished() {
            done = true;
        }

        Reply await() throws InterruptedException {
            for (int i = 0; i < 1000 && !done; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertTrue("no reply", done);
            return this;
        }
    }

    @Test
    public void guestLoginThenTokenLoginGiveTheSameAccount() throws Exception {
        Reply guest = new Reply();
        WebAPI.guestLogin("device-1", guest);
        LoginResponseParser.parseLoginResponse(guest.await().raw);
        assertTrue(BaseInfo.is_guest);
        assertNotNull(BaseInfo.act_img); // the parser got through to the last keys

        String uid = BaseInfo.uid;
        BaseInfo.uid = null;
        Reply again = new Reply();
        WebAPI.loginWithToken(BaseInfo.loginToken, again);
        LoginResponseParser.parseLoginResponse(again.await().raw);
        assertEquals(uid, BaseInfo.uid);
    }

    @Test
    public void wrongSmsCodeIsRefused() throws Exception {
        Reply sent = new Reply();
        WebAPI.verifyPhoneCode(WebAPI.buildSmsCodePayload("86", "13800000000", "LOGIN", ""), sent);
        assertEquals(0, sent.await().json.getInt("code"));

        Reply login = new Reply();
        WebAPI.smsLogin("13800000000", "86", "not-the-code", login);
        assertTrue(login.await().json.getInt("code") != 0);
        assertEquals("wrong verification code", login.json.getString("info"));
    }

    @Test
    public void unreachableServerReachesOnError() throws Exception {
        backend.stop();
        Reply reply = new Reply();
        WebAPI.guestLogin("device-2", reply);
        assertNotNull(reply.await().error);
    }

    @Test
    public void requestStartedOffTheMainThreadAnswersOnIt() throws Exception {
        Reply reply = new Reply();
        Thread starter = new Thread(() -> WebAPI.getAlipayAuthInfo(reply));
        starter.start();
        starter.join();
        assertTrue(reply.await().onMain);
    }
}
