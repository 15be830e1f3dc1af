/*
 * Shared setup for the account tests: before each test a fresh backend starts on an ephemeral
 * port, the app's server base is pointed at it, and the language and agreement consent are preset.
 * The helpers turn the app's callback-based WebAPI calls into blocking ones by polling with await,
 * which runs the main looper on every pass so posted work and callbacks can complete. Codes the
 * backend sends are read from its private map by reflection, and signIn leaves BaseInfo as a login
 * would.
 */
package cn.callebex.n2ping.UI.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.BaseClass.BaseString;
import cn.callebex.n2ping.WebAPI.WebAPI;
import cn.callebex.n2ping.util.CallebexWebAPI;
import cn.callebex.n2ping.util.LoginResponseParser;
import cn.callebex.n2ping.util.PreferenceUtils;
import stub.backend.BackendServer;
import util.core.JsonDecoder;

/** The backend stand-in on 127.0.0.1 and the waits the account tests share. */
public abstract class AccountTestBase {
    BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        // Port 0 lets the system choose a free port, so tests never clash over one.
        backend = new BackendServer(0);
        BaseString.useServer(backend.base);
        BaseInfo.SystemLanguage = "zh-CN";
        // Consent is preset so the login screens skip the agreement dialog; a test that needs the
        // dialog turns it off itself.
        PreferenceUtils.put(RuntimeEnvironment.getApplication(), "is_agree_agreement", true);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Polls every 10 ms for up to 20 s and fails with the given name on timeout. The main looper
     * is run before each check, so a condition that queued work fulfils is already seen on the
     * first pass.
     */
    static void await(String what, BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("waited in vain for " + what);
    }

    /** A guest login on the backend stand-in, read the way the login screens read it; hands back its data. */
    static JSONObject guestLogin(String device) throws Exception {
        // A one-slot array lets the anonymous callback hand its result out to this method.
        String[] reply = new String[1];
        WebAPI.guestLogin(device, new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onSuccess(String result) {
                reply[0] = result;
            }
        });
        await("guest login", () -> reply[0] != null);
        // Parsed the way the login screens parse it, so BaseInfo is filled as after a real login.
        LoginResponseParser.parseLoginResponse(reply[0]);
        return JsonDecoder.decodeJson(reply[0]).getJSONObject("data");
    }

    /** Waits until some screen starts the given activity and hands back its intent. */
    static Intent awaitStarted(Class<? extends Activity> screen) {
        Intent[] found = new Intent[1];
        await(screen.getSimpleName(), () -> {
            Intent next;
            // Drains every started activity and keeps the last match; others are dropped, and
            // intents without a component are skipped.
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The app's start with consent given (it reads the app's version and logs in), up to the main screen. */
    static void startToMainScreen() {
        PreferenceUtils.put(RuntimeEnvironment.getApplication(), "is_agree_agreement", true);
        Robolectric.buildActivity(AppStartActivity.class).setup();
        awaitStarted(MainActivity.class);
    }

    static void awaitToast(String text) {
        await("toast " + text, () -> text.equals(lastToast()));
    }

    /** The text of the newest toast, also of those that utilcode's ToastUtils shows in a view of its own. */
    static String lastToast() {
        android.widget.Toast toast = ShadowToast.getLatestToast();
        String text = ShadowToast.getTextOfLatestToast();
        // Plain toasts give their text directly; only an empty text on a toast with its own view
        // falls back to that view's message field, and no toast returns null.
        if (toast == null || (text != null && !text.isEmpty()) || toast.getView() == null) return text;
        return ((TextView) toast.getView().findViewById(android.R.id.message)).getText().toString();
    }

    /** The code the backend stand-in last sent (and logged) for a phone and scene, or null. */
    String codeNow(String cc, String phone, String scene) {
        try {
            Field f = BackendServer.class.getDeclaredField("codes");
            f.setAccessible(true);
            // The private map is keyed "country:phone:scene", and the code is the first element of
            // each entry.
            Object[] sent = ((Map<String, Object[]>) f.get(backend)).get(cc + ":" + phone + ":" + scene);
            return sent == null ? null : (String) sent[0];
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    String awaitCode(String cc, String phone, String scene) {
        await("code " + scene, () -> codeNow(cc, phone, scene) != null);
        return codeNow(cc, phone, scene);
    }

    /** Runs a request through WebAPI and hands back the decoded reply. */
    static JSONObject call(java.util.function.Consumer<CallebexWebAPI.CallebexCallback> request) {
        JSONObject[] reply = new JSONObject[1];
        request.accept(new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onSuccess(String result) {
                // Decoded inside the callback, so the wait below ends only once a decoded reply
                // exists.
                reply[0] = JsonDecoder.decodeJson(result);
            }
        });
        await("reply", () -> reply[0] != null);
        return reply[0];
    }

    /** A signed-in account as a login leaves it in BaseInfo; with a phone when one is given. */
    JSONObject signIn(String phone) throws Exception {
        JSONObject data;
        if (phone == null) {
            // A device id made new with nanoTime, so no two guest logins send the same device.
            data = call(cb -> WebAPI.guestLogin("device-" + System.nanoTime(), cb)).getJSONObject("data");
        } else {
            // Phone path: request a LOGIN code, read it from the backend, then log in with it.
            call(cb -> WebAPI.verifyPhoneCode(WebAPI.buildSmsCodePayload("86", phone, "LOGIN", "v"), cb));
            String code = awaitCode("86", phone, "LOGIN");
            data = call(cb -> WebAPI.smsLogin(phone, "86", code, cb)).getJSONObject("data");
        }
        BaseInfo.uid = data.getString("uid");
        BaseInfo.loginToken = data.getString("login_token");
        BaseInfo.is_guest = data.getInt("is_guest") == 1;
        // is_buy is set true whatever the reply says, and has_bound_phone follows only from
        // whether a phone was given.
        BaseInfo.is_buy = true;
        BaseInfo.has_bound_phone = phone != null;
        BaseInfo.phone_number = data.getString("phone_number");
        BaseInfo.country_code = data.getInt("country_code");
        return data;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly with no key events; text watchers on the view still fire.
     */
    static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    static void assertText(String expected, Activity a, int id) {
        assertEquals(expected, text(a, id));
    }
}
