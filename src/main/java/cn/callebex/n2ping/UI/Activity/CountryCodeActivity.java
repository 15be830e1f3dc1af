/*
 * Loads the localized country entries once, puts copies of the hot countries at the top under a
 * "☆" section with China first, and shows everything in a ListView with section headers. Each
 * adapter construction records where each section starts. The side letter bar uses those positions
 * to jump, and flashes the section name in a window overlay for one second. Typing in the search
 * box runs a filter after a 500 ms pause, and clearing the box restores the full list.
 */
package cn.callebex.n2ping.UI.Activity;

import adapter.BaseListAdapter;
import broadcast.ActivityResultHelper;
import util.core.LocalizedListLoader;
import util.core.MainThreadHandler;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import cn.callebex.n2ping.R;
import cn.callebex.n2ping.UI.View.CountryCode;
import cn.callebex.n2ping.UI.View.LetterListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Country calling-code picker. The choice is returned as a "cn.callebex.n2ping.select.area"
 * broadcast carrying "name" and "code", then the screen finishes.
 */
public class CountryCodeActivity extends FragmentActivity {
    /**
     * letterPositions maps each section name to its first index in the currently shown list.
     * sectionLetters holds that name at each first index and null elsewhere. Both are rebuilt
     * whenever a new CountryAdapter is made.
     */
    private ListView countryList;
    private CountryAdapter adapter;
    private HashMap letterPositions;
    private String[] sectionLetters;

    /**
     * Floating label added through WindowManager in addOverlayView; onDestroy removes it.
     */
    private TextView overlayText;

    private Handler handler;
    private HideOverlayTask hideOverlayTask;
    private LetterListView letterListView;
    private EditText searchInput;
    private ImageView clearButton;
    /**
     * After loading, allCountries holds the "☆" copies followed by every original entry.
     * pinnedCountries first collects the copies, then is refilled with that same full content and
     * is the list the search scans.
     */
    private List allCountries;
    private List pinnedCountries;
    /**
     * Matched against CountryCode.getChineseName(). Matching entries also appear in a "☆" section at
     * the top.
     */
    private static Set hotCountries = new HashSet();
    static {
        hotCountries.add("中国");
        hotCountries.add("美国");
        hotCountries.add("中国香港");
        hotCountries.add("中国台湾");
        hotCountries.add("日本");
    }
    /**
     * Case-sensitive substring match on getSearchText(). An empty keyword returns early and leaves
     * the list as it is. A hot country can match twice: once as its "☆" copy and once as its
     * original.
     */
    private Runnable searchTask =new Runnable() {
        public void run() {
            String keyword = searchInput.getText().toString();
            List resultCountry = new ArrayList();

            if(TextUtils.isEmpty(keyword) || pinnedCountries == null || pinnedCountries.isEmpty()){
                return;
            }

            // Results keep the loaded order, so matches stay grouped by section and the adapter's
            // section headers still apply.
            for(Object obj :pinnedCountries){
                CountryCode country = (CountryCode)obj;
                if(country.getSearchText().contains(keyword)){
                    resultCountry.add(country);
                }
            }

            showCountryList(resultCountry);
        }
    };
    /**
     * Debounces typing: each change cancels the pending search and schedules a new one 500 ms
     * later. For example, typing "中" and then "中国" within 500 ms runs a single search, for "中国".
     */
    private void scheduleSearch(){
        MainThreadHandler.getInstance().removeCallbacks(searchTask);
        MainThreadHandler.getInstance().postDelayed(searchTask, 500);
    }
    private void initViews() {
        setContentView(R.layout.activity_country_list);
        countryList = findViewById(R.id.mList);
        letterListView = findViewById(R.id.MyLetterListView01);
        // Only the Taiwan locale replaces the bar with stroke-count labels framed by "☆" and "#";
        // in other locales setLetters is not called here.
        if(isTaiwanLocale()) {
            letterListView.setLetters(new String[]{
                    "☆",
                    "3劃",
                    "4劃",
                    "5劃",
                    "6劃",
                    "7劃",
                    "8劃",
                    "9劃",
                    "10劃",
                    "11劃",
                    "12劃",
                    "13劃",
                    "14劃",
                    "15劃",
                    "16劃",
                    "17劃",
                    "18劃",
                    "19劃",
                    "#"
            });
        }
        letterListView.setOnTouchingLetterChangedListener(new LetterListViewListener());
        searchInput = findViewById(R.id.et_search);
        clearButton = findViewById(R.id.iv_search_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput.clearFocus();
                searchInput.setText("");
            }
        });
        // Used to post the first list and to hide the overlay after a letter touch.
        handler = new Handler();
        hideOverlayTask = new HideOverlayTask();
        // View.post runs the loading on the main thread once the field is attached, so the file
        // read blocks the UI while it runs.
        searchInput.post(new Runnable() {
            @Override
            public void run() {
                try {
                    allCountries = LocalizedListLoader.loadLocalizedEntries(getApplicationContext());
                    pinnedCountries = new ArrayList();
                    if (allCountries != null) {
                        for (Object obj : allCountries) {
                            CountryCode country = (CountryCode) obj;
                            // Hot countries keep their loaded order, except that China is put
                            // first. For example, load order 日本, 中国, 美国 gives 中国, 日本, 美国.
                            if (hotCountries.contains(country.getChineseName())) {
                                CountryCode pinnedCountry = new CountryCode();
                                pinnedCountry.setName(country.getName());
                                pinnedCountry.setExtra(country.getExtra());
                                pinnedCountry.setSearchName(country.getSearchName());
                                pinnedCountry.setCallingCode(country.getCallingCode());
                                pinnedCountry.setSection("☆");
                                pinnedCountry.setSearchText(country.getSearchText());
                                if("中国".equals(country.getChineseName())){
                                    pinnedCountries.add(0,pinnedCountry);
                                }else
                                    pinnedCountries.add(pinnedCountry);
                            }
                        }
                        // Inserting at 0 puts the "☆" copies at the top of the full list; the
                        // originals stay in their own sections further down.
                        allCountries.addAll(0, pinnedCountries);
                        pinnedCountries.clear();
                        pinnedCountries.addAll(allCountries);
                    }
                    // If loading threw or returned nothing, no list is shown at all.
                    if(pinnedCountries != null && !pinnedCountries.isEmpty()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Passes a copy so the adapter's items are separate from
                                // pinnedCountries.
                                showCountryList(new ArrayList(pinnedCountries));
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the text cancels any pending search and shows the full list again. The
                // adapter check skips this until the first list has been shown.
                if (TextUtils.isEmpty(searchInput.getText().toString())) {
                    clearButton.setVisibility(View.GONE);
                    MainThreadHandler.getInstance().removeCallbacks(searchTask);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            List newCountries =new ArrayList();
                            if(allCountries != null) {
                                newCountries.addAll(allCountries);
                            }
                            if(adapter != null)
                                showCountryList(newCountries);
                        }
                    });
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                    scheduleSearch();
                }
            }
        });
        addOverlayView();
    }

    /**
     * The overlay cannot take focus or touches, so the list beneath it stays usable while the
     * letter is shown.
     */
    private void addOverlayView() {
        LayoutInflater inflater = LayoutInflater.from(this);
        overlayText = (TextView) inflater.inflate(R.layout.area_overlay, null);
        overlayText.setVisibility(View.INVISIBLE);
        LayoutParams lp = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(overlayText, lp);
    }
    /**
     * Compares only the default locale's country with Taiwan's; the language is not checked.
     */
    public boolean isTaiwanLocale(){
        Locale locale = Locale.getDefault();
        String country=locale.getCountry();
        return  country.equals(Locale.TAIWAN.getCountry());
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    /**
     * Removes the overlay window, which was added directly to WindowManager and is not removed
     * with the activity's own views.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        if(overlayText != null) {
            wm.removeView(overlayText);
        }
    }

    private class LetterListViewListener implements LetterListView.OnTouchingLetterChangedListener {

        /**
         * A letter with no section in the current list, such as after a search has narrowed it, is
         * ignored.
         */
        @Override
        public void onTouchingLetterChanged(final String s) {
            if(letterPositions == null || letterPositions.get(s) == null) {
                return;
            }

            int position = (Integer) letterPositions.get(s);
            countryList.setSelection(position);
            // Because position is the first index of section s, sectionLetters[position] is s
            // itself here.
            overlayText.setText(sectionLetters[position]);
            overlayText.setVisibility(View.VISIBLE);
            handler.removeCallbacks(hideOverlayTask);
            // Each new touch restarts the one-second timer, so the overlay stays visible while the
            // finger moves across the bar.
            handler.postDelayed(hideOverlayTask, 1000);
        }
    }

    /**
     * A new adapter is made on every call so the section positions match the list being shown.
     */
    public void showCountryList(List countryList){
        adapter = new CountryAdapter(this, countryList);
        this.countryList.setAdapter(adapter);
        this.countryList.setOnItemClickListener(itemClickListener);
    }

    class CountryAdapter extends BaseListAdapter {
        /**
         * Records the first index of each run of equal sections. For example, sections ☆, ☆, A, A,
         * B give ☆ at 0, A at 2 and B at 4.
         */
        public CountryAdapter(Activity context, List aList) {
            super(context);

            letterPositions = new HashMap<String, Integer>();
            sectionLetters = new String[aList.size()];
            for (int i = 0; i < aList.size(); i++) {
                String currentStr = ((CountryCode) aList.get(i)).getSection();
                // The " " placeholder before index 0 makes the first entry always start a section.
                String previousStr = (i - 1) >= 0 ? ((CountryCode) aList.get(i - 1)).getSection() : " ";
                if (!currentStr.equals(previousStr)) {
                    letterPositions.put(currentStr, i);
                    sectionLetters[i] = currentStr;
                }
            }
            items = aList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if(convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.country_list_item_view, null);
                viewHolder = new ViewHolder();
                viewHolder.letterHeader = convertView.findViewById(R.id.headerLetter);
                viewHolder.divider = convertView.findViewById(R.id.headerDivider);
                viewHolder.nameText = convertView.findViewById(R.id.countryname);
                viewHolder.codeText = convertView.findViewById(R.id.countrycode);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            String currentLetter = ((CountryCode) items.get(position)).getSection();
            String previousLetter = position - 1 >= 0 ? ((CountryCode) items.get(position - 1)).getSection() : " ";
            // A header appears only where the section changes from the previous row and is not
            // empty. The "☆" section is labelled with the hot_area string instead of the symbol.
            if (!TextUtils.isEmpty(currentLetter) && !currentLetter.equals(previousLetter)) {
                viewHolder.letterHeader.setVisibility(View.VISIBLE);
                if("☆".equals(currentLetter)){
                    viewHolder.letterHeader.setText(getString(R.string.hot_area));
                }else
                    viewHolder.letterHeader.setText(currentLetter);
                viewHolder.divider.setVisibility(View.VISIBLE);
            } else {
                viewHolder.letterHeader.setVisibility(View.GONE);
                viewHolder.divider.setVisibility(View.GONE);
            }

            viewHolder.nameText.setText(((CountryCode) items.get(position)).getName());
            viewHolder.codeText.setText("+" + ((CountryCode) items.get(position)).getCallingCode());
            return convertView;
        }

        class ViewHolder {
            TextView letterHeader;
            View divider;
            TextView nameText;
            TextView codeText;
        }
    }

    /**
     * Reads from the adapter's current items, so a click on a filtered list returns the entry
     * shown at that row.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            CountryCode country = (CountryCode)adapter.getItems().get(position);
            ActivityResultHelper activityHelper = ActivityResultHelper.getInstance(CountryCodeActivity.this);
            Intent intent = new Intent("cn.callebex.n2ping.select.area");
            intent.putExtra("name", country.getName());
            intent.putExtra("code", country.getCallingCode());
            activityHelper.sendBroadcast(intent);
            finish();
        }
    };

    /**
     * Posted by the letter listener one second after the last touch; it hides the overlay with
     * GONE.
     */
    private class HideOverlayTask implements Runnable {
        @Override
        public void run() {
            overlayText.setVisibility(View.GONE);
        }
    }
}
