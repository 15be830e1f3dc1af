package cn.callebex.n2ping.UI.Fragment;

import util.core.JsonDecoder;

import android.content.Intent;
import android.widget.Toast;

import cn.callebex.n2ping.UI.Activity.PayActivity;
import cn.callebex.n2ping.util.CallebexWebAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Same order request as the PayTask path, but the order string opens in PayActivity under the
 * "url" extra.
 */
class SpeedFragment$62 extends CallebexWebAPI.CallebexCallback {
    final SpeedFragment fragment;

    SpeedFragment$62(SpeedFragment fragment) {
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
        JSONObject response;
        if (this.fragment.loadingDialog != null) {
            this.fragment.loadingDialog.dismiss();
        }

        // A JSONException, such as a missing "data" object on code 0, is only printed and no toast
        // appears.
        response = JsonDecoder.decodeJson(result);

        try {
            // Only code 0 counts as success; any other code toasts "info".
            if (response.getInt("code") == 0) {
                String orderString = response.getJSONObject("data").getString("order_string");
                Intent intent = new Intent(this.fragment.getActivity(), PayActivity.class);
                intent.putExtra("url", orderString);
                this.fragment.startActivity(intent);
            } else {
                Toast.makeText(this.fragment.getActivity(), response.getString("info"), 0).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
