package cn.callebex.n2ping.UI.Fragment;

import util.core.JsonDecoder;

import android.content.Intent;
import android.widget.Toast;

import cn.callebex.n2ping.UI.Activity.PayActivity;
import cn.callebex.n2ping.util.CallebexWebAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Behaves exactly like SpeedFragment$62: code 0 opens PayActivity with order_string as "url",
 * otherwise "info" is toasted.
 */
class SpeedFragment$63 extends CallebexWebAPI.CallebexCallback {
    final SpeedFragment fragment;

    SpeedFragment$63(SpeedFragment fragment) {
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

        // A JSONException, such as a missing "order_string", is only printed, so the user sees
        // nothing.
        response = JsonDecoder.decodeJson(result);

        try {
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
