/*
 * Runs a full-screen guide of swipeable pages, each a guide_layout view whose background is a
 * bitmap decoded from a raw resource listed in resIds. onCreate sets the layout, then initPages
 * builds the pages and the pager, then initIndicators builds one red dot per page. That order
 * matters because the dot count comes from pages. onPageSelected moves the selected dot and
 * switches the enter controls to visible only on the last page. onDestroy clears
 * BaseInfo.app_loading_Dialog.
 */
package cn.callebex.n2ping.UI.entry;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import adapter.ViewPagerAdapter;

import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {

    private ViewGroup indicatorLayout;
    private ImageView[] dots;
    private ImageView lastDot;

    private ViewPager pager;
    private ImageView enterButton;
    private TextView enterLabel;

    /**
     * Holds the raw resource ids, one guide page per id. Its length also drives the loop and the
     * last-page check in onPageSelected.
     */
    private int resIds[];
    private int placeholderIds[];
    private int tempIds[];
    /**
     * Holds the inflated page views in resIds order, and its size sets the number of dots.
     */
    private List pages;

    /**
     * Requires initPages to have filled pages first. The first dot starts selected to match page
     * 0, and the margins are raw pixels.
     */
    private void initIndicators() {
        indicatorLayout = findViewById(R.id.indicators);
        dots = new ImageView[pages.size()];
        for (int i = 0, len = pages.size(); i < len; i++) {
            lastDot = new ImageView(this);
            if (i == 0) {
                lastDot.setImageResource(R.drawable.has_care_red);
            } else {
                lastDot.setImageResource(R.drawable.no_care_red);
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

    private void initPages() {
        pager = findViewById(R.id.viewpager);
        resIds = new int[]{
        };
        placeholderIds = new int[]{
        };
        tempIds = new int[]{

        };
        pages = new ArrayList();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        LayoutInflater inflater = getLayoutInflater();
        int len = resIds.length;
        for (int i = 0; i < len; i++) {
            // RGB_565 stores two bytes per pixel instead of four, which halves memory for
            // full-screen backgrounds. The purgeable and input-shareable flags let older platform
            // versions release and re-decode the pixel data.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inPurgeable = true;
            options.inInputShareable = true;
            InputStream is = getResources().openRawResource(resIds[i]);
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
            // Closes the stream right after decoding. A failed close is only logged, because the
            // bitmap has already been read.
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Drawable background = new BitmapDrawable(getResources(), bitmap);
            // Inflates with a null root, so the page's size comes from the pager rather than from
            // a parent's layout parameters.
            View view = inflater.inflate(R.layout.guide_layout, null);
            view.setBackground(background);
            pages.add(view);
        }
        pager.setAdapter(new ViewPagerAdapter(pages));
        pager.setOnPageChangeListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because window features cannot be requested after
        // content has been added.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_guide);
        enterLabel = findViewById(R.id.enter_label);
        initPages();
        initIndicators();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the shared static reference when the guide is destroyed.
        BaseInfo.app_loading_Dialog = null;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // resIds length equals the number of dots, since each id produced one page. For example,
        // with 3 pages and position 1, dot 1 becomes has_care_red and dots 0 and 2 become
        // no_care_red.
        for (int i = 0, len = resIds.length; i < len; i++) {
            dots[position].setImageResource(R.drawable.has_care_red);
            if (position != i) {
                dots[i].setImageResource(R.drawable.no_care_red);
            }
        }
        // Only the final index, which is length minus 1, counts as the last page. For example,
        // with 3 pages only position 2 shows the enter controls.
        if (position == resIds.length - 1) {
            enterButton.setVisibility(View.VISIBLE);
            enterLabel.setVisibility(View.VISIBLE);
        } else {
            enterButton.setVisibility(View.GONE);
            enterLabel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
