/*
 * Checks that WebAPI.guestLogin reports a network failure through its callback: the backend is
 * started only to get an address and is stopped at once, so the request finds nothing listening.
 * onError stores the exception and onFinished sets a flag. The test runs main-looper tasks up to
 * 1000 times at 10 ms, about ten seconds, because the callbacks may be delivered there.
 */
package cn.callebex.n2ping.WebAPI;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.callebex.n2ping.BaseClass.BaseString;
import cn.callebex.n2ping.util.CallebexWebAPI;
import stub.backend.BackendServer;

/** The client's error path; its answers are taken through the screens in the other tests. */
@RunWith(RobolectricTestRunner.class)
public class WebAPITest {

    @Test
    public void unreachableServerReachesOnError() throws Exception {
        BackendServer backend = new BackendServer(0);
        BaseString.useServer(backend.base);
        backend.stop();
        // One-element arrays let the anonymous callback store values that the test reads
        // afterwards.
        Throwable[] error = new Throwable[1];
        boolean[] done = {false};
        WebAPI.guestLogin("device-2", new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                error[0] = ex;
            }

            @Override
            public void onFinished() {
                done[0] = true;
            }
        });
        for (int i = 0; i < 1000 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // onFinished must have run, and onError must have received a throwable.
        assertTrue("no reply", done[0]);
        assertNotNull(error[0]);
    }
}
