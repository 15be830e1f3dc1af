package cn.callebex.n2ping.UI.Fragment;

import util.core.JsonDecoder;

import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import cn.callebex.n2ping.util.CallebexWebAPI;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests an order string and passes it to PayTask; the payment result comes back to the fragment
 * through investDialogHandler as a message with what = 1.
 */
class SpeedFragment$61 extends CallebexWebAPI.CallebexCallback {
    final SpeedFragment fragment;

    SpeedFragment$61(final SpeedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onError(Throwable throwable, boolean isOnCallback) {
        if (this.fragment.loadingDialog != null && this.fragment.loadingDialog.isShowing()) {
            this.fragment.loadingDialog.dismiss();
        }

        String message = this.fragment.getString(2131689898);
        Toast.makeText(this.fragment.getActivity().getApplicationContext(), message, 0).show();
    }

    @Override
    public void onSuccess(String result) {
        String string;
        JSONObject s;
        // Dismissed without the isShowing check that onError makes.
        if (this.fragment.loadingDialog != null) {
            this.fragment.loadingDialog.dismiss();
        }

        s = JsonDecoder.decodeJson(result);

        try {
            if (s.getInt("code") == 0) {
                string = s.getJSONObject("data").getString("order_string");
                final String orderString = string;
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final Map<String, String> payResult = (new PayTask(fragment.getActivity())).payV2(orderString, true);
                        Log.i("msp", payResult.toString());
                        Message message = new Message();
                        message.what = 1;
                        message.obj = payResult;
                        fragment.investDialogHandler.sendMessage(message);
                    }
                })).start();
            } else {
                // Any code other than 0 shows the server's "info" text.
                Toast.makeText(this.fragment.getActivity(), s.getString("info"), 0).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
