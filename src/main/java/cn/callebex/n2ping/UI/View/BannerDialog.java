/*
 * Shows a centered banner dialog that cannot be cancelled by the back key or by outside taps, and
 * that pages through images described by a JSON array in which each entry gives an image address
 * under "img" and a target under "url". The constructor stores the array, builds one ImageView per
 * entry through createAdapter, and hands them to ImagePagerAdapter. It then registers the dialog
 * itself as the page listener and builds one dot indicator per array entry. onPageSelected later
 * uses those dots to mark the current page. Tapping an image opens PayActivity when the target
 * contains the buy scheme string, and otherwise opens BrowserActivity with the target extended by
 * device and session query parameters.
 */
package cn.callebex.n2ping.UI.View;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.BaseClass.BaseString;
import cn.callebex.n2ping.R;
import cn.callebex.n2ping.UI.Activity.BrowserActivity;
import cn.callebex.n2ping.UI.Activity.PayActivity;

import com.bumptech.glide.Glide;

import cn.callebex.n2ping.util.TextCodec;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerDialog extends Dialog implements ViewPager.OnPageChangeListener {

    /**
     * Uses the dialog_spinner style as the theme.
     */
    public BannerDialog(@NonNull Context context, JSONArray items) {
        this(context, R.style.dialog_spinner, items);
    }


    private ViewPager pager;
    private ViewGroup indicatorLayout;
    /**
     * Holds one dot per array entry, indexed like the pages. onPageSelected reads it, so
     * initIndicators must have run before any page change arrives.
     */
    private ImageView[] dots;
    /**
     * Serves only as scratch for the dot being built. After initIndicators it refers to the last
     * dot created.
     */
    private ImageView lastDot;
    private PagerAdapter adapter;
    private JSONArray items;

    /**
     * Order matters here: items must be stored before createAdapter and initIndicators read it,
     * and setContentView must come before every findViewById lookup.
     */
    public BannerDialog(@NonNull Context context, int theme, JSONArray items) {
        super(context, theme);
        this.items = items;
        setContentView(R.layout.banner_dailog);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        pager = findViewById(R.id.view);
        adapter = createAdapter();
        pager.setAdapter(adapter);
        // The dialog itself receives page changes so that it can move the selected dot.
        pager.setOnPageChangeListener(this);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        getWindow().setAttributes(lp);

        initIndicators();

        ImageView button = findViewById(R.id.close_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BannerDialog.this.dismiss();
            }
        });
    }

    /**
     * Entries that are not objects, or that lack "url" or "img", throw JSONException and are
     * skipped with only a stack trace. The adapter can therefore hold fewer pages than the array
     * has entries.
     */
    private PagerAdapter createAdapter() {
        List<View> views = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            try {
                JSONObject object = items.getJSONObject(i);
                // Both values are final so that the click listener created below can capture them.
                final String url = object.getString("url");
                final String logoUrl = object.getString("img");
                ImageView view = new ImageView(getContext());
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty or null url makes the tap do nothing.
                        if (!TextUtils.isEmpty(url)) {
                            Intent intent = new Intent();
                            // A target containing the buy scheme string goes to PayActivity, which
                            // receives the in-app package page under BaseString.PRE_H5 instead of
                            // the banner's own url.
                            if (url.contains("dortevo://buy")) {
                                intent.setClass(getContext(), PayActivity.class);
                                intent.putExtra("url", BaseString.PRE_H5 + "in-app/package");
                            } else {
                                String finalUrl = url;
                                // Builds a query-style string of device and session fields, which
                                // becomes the logincode parameter after TextCodec.encode and URL
                                // encoding.
                                String content = "system_name=android&os_version=" + BaseInfo.ANDROID_VERSION + "&client_version=" + BaseString.CLIENT_VERSION +
                                        "&system_plat=mobile&mac=" + BaseInfo.getMac() + "&uid=" + BaseInfo.uid + "&language=en";
                                String loginCode = "";
                                try {
                                    // The TextCodec.encode output is URL-encoded so it fits in
                                    // one query parameter. Java always supports utf-8, so the
                                    // catch leaves logincode empty only in theory.
                                    loginCode = URLEncoder.encode(new String(TextCodec.encode(content)), "utf-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                // Picks the separator from whether a query already exists. For
                                // example, a target "a/b" becomes
                                // "a/b?mobile=mobile&logincode=X&lang=Y", while "a/b?k=1" becomes
                                // "a/b?k=1&mobile=mobile&logincode=X&lang=Y".
                                if (finalUrl.contains("?")) {
                                    finalUrl += "&mobile=mobile&logincode=" + loginCode +
                                            "&lang=" + BaseInfo.SystemLanguage;
                                } else {
                                    finalUrl += "?mobile=mobile&logincode=" + loginCode +
                                            "&lang=" + BaseInfo.SystemLanguage;
                                }
                                // Appending with "&" is valid because both branches above have
                                // already left a query string on the url.
                                finalUrl += "&_ga="+BaseInfo.GaId;
                                intent.setClass(getContext(), BrowserActivity.class);
                                intent.putExtra("url", finalUrl);
                            }
                            getContext().startActivity(intent);
                        }
                    }
                });
                // Glide loads the image asynchronously into the view, and fitCenter scales it so
                // the whole image stays visible.
                Glide.with(getContext()).load(logoUrl).fitCenter().into(view);
                views.add(view);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new ImagePagerAdapter(views);
    }

    /**
     * Hides the indicator row right after looking it up, so the dots are built and updated but not
     * shown. The first dot starts selected to match the pager's initial page 0. The margins are
     * raw pixels, not dp.
     */
    private void initIndicators() {
        indicatorLayout = findViewById(R.id.indicators);
        indicatorLayout.setVisibility(View.GONE);
        dots = new ImageView[items.length()];
        for (int i = 0, len = items.length(); i < len; i++) {
            lastDot = new ImageView(getContext());
            if (i == 0) {
                lastDot.setImageResource(R.drawable.has_care);
            } else {
                lastDot.setImageResource(R.drawable.no_care);
            }
            ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.MarginLayoutParams.WRAP_CONTENT,
                    ViewGroup.MarginLayoutParams.WRAP_CONTENT
            );
            params.setMargins(5, 10, 5, 10);
            lastDot.setLayoutParams(params);
            dots[i] = lastDot;
            indicatorLayout.addView(lastDot);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        for (int i = 0, len = items.length(); i < len; i++) {
            // Marks the selected dot on every pass and resets each other dot. For position 2 of 4
            // entries, dot 2 ends as has_care and dots 0, 1 and 3 end as no_care.
            dots[position].setImageResource(R.drawable.has_care);
            if (position != i) {
                dots[i].setImageResource(R.drawable.no_care);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }


    /**
     * Serves a list of prebuilt views that stay in the list for the dialog's lifetime.
     * instantiateItem attaches the view for a position and returns that same view as the page key,
     * and isViewFromObject matches by identity. destroyItem only detaches the view, so it can be
     * attached again later.
     */
    public class ImagePagerAdapter extends PagerAdapter {
        private List views;

        public ImagePagerAdapter(List views) {
            this.views = views;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) views.get(position));
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inserts the view at child index 0 of the container. The pager positions pages
            // itself, so the child order does not decide what is displayed.
            container.addView((View) views.get(position), 0);
            return views.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
