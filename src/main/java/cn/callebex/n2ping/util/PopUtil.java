/*
 * Builds and shows an AlertDialog from server JSON. showPopup skips null data and finishing
 * activities, while showPop shows the dialog with no checks. Every button is built through opener,
 * so any button closes the dialog and may open a link.
 */
package cn.callebex.n2ping.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.callebex.n2ping.R;

/**
 * Server-driven pop-ups: pop_title and pop_content, then either a "buttons" array (each with a
 * "text" and an optional "url") or one confirm button that opens pop_url.
 */
public class PopUtil {
    public static void showPopup(Activity activity, JSONObject pop) {
        // Showing a dialog on a finishing activity can fail with a window error, so that case
        // shows nothing.
        if (pop != null && !activity.isFinishing()) {
            showPop(activity, pop);
        }
    }

    public static void showPop(Context context, JSONObject data) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // optString gives an empty string for a missing key, so a missing title or content shows
        // as blank.
        builder.setTitle(data.optString("pop_title"));
        builder.setMessage(data.optString("pop_content"));
        JSONArray buttons = data.optJSONArray("buttons");
        if (buttons == null) {
            builder.setPositiveButton(context.getString(R.string.confirm), opener(context, data.optString("pop_url")));
            // Cancel gets an empty url, so it only closes the dialog.
            builder.setNegativeButton(context.getString(R.string.btn_cancel), opener(context, ""));
        } else {
            // An AlertDialog holds at most three buttons: positive, negative, neutral.
            for (int i = 0; i < buttons.length() && i < 3; i++) {
                JSONObject button = buttons.optJSONObject(i);
                // An entry that is not an object is skipped but keeps its slot, so a bad entry 1
                // leaves the dialog with no negative button.
                if (button == null) continue;
                DialogInterface.OnClickListener listener = opener(context, button.optString("url"));
                if (i == 0) builder.setPositiveButton(button.optString("text"), listener);
                else if (i == 1) builder.setNegativeButton(button.optString("text"), listener);
                else builder.setNeutralButton(button.optString("text"), listener);
            }
        }
        builder.create().show();
    }

    // Closes the dialog and opens url in whatever handles ACTION_VIEW; an empty url only closes.
    private static DialogInterface.OnClickListener opener(Context context, String url) {
        return (dialog, which) -> {
            dialog.dismiss();
            if (!TextUtils.isEmpty(url)) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        };
    }
}
