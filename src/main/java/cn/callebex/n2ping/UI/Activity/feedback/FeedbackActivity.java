/*
 * Collects a 1–5 star rating, optional complaint tags and free text, and reports them to the
 * server. onCreate binds views through ButterKnife, then loadIntentData parses the rating prompts
 * and tag list from intent extras and opens a feedback session to get feedbackId. setupTagList
 * then shows the tags in a grid, and setupRatingBar tracks the chosen rating. Submitting sends
 * everything through WebAPI.reportFeedback and, on code 0, moves to the success screen with the
 * server's message. A shared loading dialog in BaseInfo covers both network calls, and leaving
 * with isNeedStopVpn set triggers the VPN-stop broadcast.
 */
package cn.callebex.n2ping.UI.Activity.feedback;

import util.core.JsonDecoder;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.callebex.n2ping.R;
import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.UI.Activity.LoadingDialog;
import cn.callebex.n2ping.WebAPI.WebAPI;
import cn.callebex.n2ping.core.callebex.CallebexCore;
import cn.callebex.n2ping.util.CallebexWebAPI;

import adapter.TagAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends AppCompatActivity {
    @BindView(R.id.rv_question_tag) RecyclerView rvQuestionTag;
    @BindView(R.id.et_suggestion) EditText etSuggestion;
    @BindView(R.id.bt_submit) Button btSubmit;
    @BindView(R.id.rb_feedback) RatingBar rbFeedback;
    @BindView(R.id.bt_back) Button btBack;
    @BindView(R.id.ll_after_click_rating) LinearLayout llAfterClickRating;
    @BindView(R.id.tv_feedback_botoom1) TextView tvFeedbackBotoom1;
    @BindView(R.id.tv_feedback_botoom2) TextView tvFeedbackBotoom2;
    @BindView(R.id.ll_not_five_rating) LinearLayout llNotFiveRating;
    @BindView(R.id.tv_question_title) TextView tvQuestionTitle;

    private TagAdapter tagAdapter;
    /**
     * Five prompt texts for ratings 1 to 5, read by index rating minus 1.
     */
    private List ratingTextList;
    private JSONArray tagList;
    /**
     * Parallel to tagNames: position i in both lists comes from the same element of tagList.
     */
    private List tagIds;
    private List tagNames;
    private JSONObject ratingTexts;
    /**
     * The "res" intent extra, sent with both the open and the report requests.
     */
    private String res;
    /**
     * Stays 0 until the rating bar reports a whole-star value. After that the listener keeps it in
     * 1..5.
     */
    private int rating;
    private boolean needStopVpn;
    /**
     * Set from the openFeedback reply. It stays null if that request fails, returns a non-zero
     * code, or has not returned by submit time.
     */
    private String feedbackId;

    @OnClick({R.id.bt_back,R.id.bt_submit})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.bt_back:
                showExitDialog();
                break;
            case R.id.bt_submit:
                Set selectedTagsHashSet = tagAdapter.getSelectedTags();
                String feedbackText = etSuggestion.getText().toString();
                String tags = "";

                // A five-star rating sends empty tags and empty text, discarding anything the user
                // selected or typed.
                if(rating == 5) {
                    tags = "";
                    feedbackText = "";
                } else {
                    // Joins the selected tags with commas, so {"3","7"} becomes "3,7". The order
                    // follows the set's iteration order.
                    for (Object selectedTag : selectedTagsHashSet) {
                        String item = (String )selectedTag;
                        if(tags.equals("")) {
                            tags += item;
                        } else {
                            tags += ("," + item);
                        }
                    }
                }
                BaseInfo.app_loading_Dialog = new LoadingDialog(FeedbackActivity.this);
                BaseInfo.app_loading_Dialog.show();
                // Sends the uid, session id, res, rating, text and tags. A non-zero code only
                // dismisses the dialog and keeps the user on this screen.
                WebAPI.reportFeedback(BaseInfo.uid, feedbackId, res, rating, feedbackText, tags, new CallebexWebAPI.CallebexCallback() {
                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        if (BaseInfo.app_loading_Dialog != null) {
                            BaseInfo.app_loading_Dialog.dismiss();
                        }
                        Toast.makeText(FeedbackActivity.this,getResources().getString(R.string.net_work)+ex.toString(),Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(String result) {
                        if (BaseInfo.app_loading_Dialog != null) {
                            BaseInfo.app_loading_Dialog.dismiss();
                        }
                        super.onSuccess(result);
                        JSONObject jsonObject = JsonDecoder.decodeJson(result);
                        try {
                            if(jsonObject.getInt("code") == 0) {
                                JSONObject resultObject = jsonObject.getJSONObject("result");
                                String msg = resultObject.getString("msg");
                                Intent intent = new Intent(FeedbackActivity.this,FeedbackSubmitSuccessActivity.class);
                                intent.putExtra("msg", msg);
                                startActivity(intent);
                                // finish removes this screen so back from the success page does
                                // not return to the form.
                                finish();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
                break;
        }
    }
    /**
     * Asks for confirmation before leaving. OK closes the dialog and finishes, and Cancel only
     * closes the dialog.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.quit_feedback);
        builder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();

            }
        });
       builder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int which) {
               dialog.dismiss();
           }
        });
        builder.create().show();
    }

    /**
     * Creates empty containers first, so a parse failure leaves the lists empty or partly filled
     * rather than null for setupTagList.
     */
    private void loadIntentData() {
        ratingTextList = new ArrayList();
        ratingTexts = new JSONObject();
        tagList = new JSONArray();
        tagNames = new ArrayList();
        tagIds = new ArrayList();

        Intent intent = getIntent();
        needStopVpn = intent.getBooleanExtra("isNeedStopVpn", false);
        try {
            // The joRatingText extra must hold keys "1" to "5". A missing key throws, ends the
            // loop, and skips parsing the tag list as well.
            ratingTexts = new JSONObject(intent.getStringExtra("joRatingText"));
            for (int i = 1; i <= 5; i++) {
                String text = ratingTexts.getString(String.valueOf(i));
                ratingTextList.add(text);
            }
            // The jaTagList extra is an array of objects, each with an id and a name.
            tagList = new JSONArray(intent.getStringExtra("jaTagList"));
            int tagCount = tagList.length();
            for (int i = 0;i < tagCount;i++) {
                JSONObject jsonObject = tagList.getJSONObject(i);
                tagIds.add(jsonObject.getString("id"));
                tagNames.add(jsonObject.getString("name"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Read outside the try, so res is set even when JSON parsing fails.
        res = intent.getStringExtra("res");

        BaseInfo.app_loading_Dialog = new LoadingDialog(FeedbackActivity.this);
        BaseInfo.app_loading_Dialog.show();
        WebAPI.openFeedback(BaseInfo.uid, res, new CallebexWebAPI.CallebexCallback() {
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
                if (BaseInfo.app_loading_Dialog != null) {
                    BaseInfo.app_loading_Dialog.dismiss();
                }
            }

            @Override
            public void onSuccess(String result) {
                if (BaseInfo.app_loading_Dialog != null) {
                    BaseInfo.app_loading_Dialog.dismiss();
                }
                super.onSuccess(result);
                JSONObject jsonObject = JsonDecoder.decodeJson(result);
                try {
                    if(jsonObject.getInt("code") == 0) {
                        JSONObject resultObject = jsonObject.getJSONObject("result");
                        feedbackId = resultObject.getString("id");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        rating = 0;
    }
    /**
     * Turns the bar's value into a whole-star rating and updates the prompt and the non-five-star
     * section.
     */
    private void setupRatingBar() {
        rbFeedback.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float stars, boolean fromUser) {
                btSubmit.setVisibility(View.VISIBLE);
                float remain = stars - (int)stars;
                //处理半星的情况
                if(remain != 0){
                    ratingBar.setRating((int) (stars - 0.5));
                } else {
                    // Anything at or below one star is clamped to 1, so a stored rating is never 0
                    // once the bar has changed.
                    if(stars <= 1) {
                        stars = 1;
                        ratingBar.setRating(stars);
                    }
                    rating = (int)stars;
                    if(rating < 5) {
                        llNotFiveRating.setVisibility(View.VISIBLE);
                    } else {
                        llNotFiveRating.setVisibility(View.INVISIBLE);
                    }
                    // Requires ratingTextList to hold five entries: ratings 1..5 map to indexes
                    // 0..4.
                    tvQuestionTitle.setText((CharSequence) ratingTextList.get(rating - 1));
                }

            }
        });
    }


    /**
     * Shows the tags in a four-column grid. The adapter receives the name and id lists in matching
     * order.
     */
    private void setupTagList() {
        GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
        rvQuestionTag.setLayoutManager(layoutManager);
        tagAdapter = new TagAdapter(this, tagNames, tagIds);
        rvQuestionTag.setAdapter(tagAdapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        ButterKnife.bind(this);

        // loadIntentData must run before setupTagList because the adapter is built from the lists
        // it fills.
        loadIntentData();
        setupTagList();
        setupRatingBar();

    }

    /**
     * Back goes through the same confirmation as the on-screen back button.
     */
    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(needStopVpn)
        {
            // broadcast a request to stop the VPN
            Intent requestIntent = new Intent("DortevoStopVPN");
            sendBroadcast(requestIntent);

            // clear the app's Optimal Exit
            CallebexCore.app_OptimalEntranceExit.clear();
        }
        // Clears the shared dialog so late network callbacks skip the dismiss.
        BaseInfo.app_loading_Dialog = null;
    }
}
