/*
 * Loads the country calling-code entries from a raw text resource chosen by
 * BaseInfo.SystemLanguage: zh-CN and zh-TW each have their own file, while en, any other value and
 * null all read the English file. Each branch opens the resource, streams it line by line through
 * readEntries into a new list and returns that list. A read error part way through is swallowed,
 * so callers may get a shorter list, but a failure to open the resource still propagates.
 */
package util.core;

import android.content.Context;

import cn.callebex.n2ping.BaseClass.BaseInfo;
import cn.callebex.n2ping.R;
import cn.callebex.n2ping.UI.View.CountryCode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public abstract class LocalizedListLoader {
    /**
     * Lines starting with "//" are skipped. Other lines are split on underscores. Five fields are
     * name, Chinese name, search name, calling code and section, and six fields insert an alias
     * before the section.
     */
    private static void readEntries(List loadedList, InputStreamReader inputSr) throws IOException {

        BufferedReader reader = new BufferedReader(inputSr);
            String line;
            while ((line = reader.readLine()) != null) {
                // A comment line adds no entry; every other line, even an empty one, adds one.
                if (line.startsWith("//")) {
                    continue;
                }

                // For example, a line with five underscore-separated fields fills name through
                // section; a line with any other count still adds an entry, with none of these
                // setters called.
                String[] entryInfo = line.split("_");
                CountryCode country = new CountryCode();

                if (entryInfo.length == 5) {
                    country.setName(entryInfo[0]);
                    country.setChineseName(entryInfo[1]);
                    country.setSearchName(entryInfo[2]);
                    country.setCallingCode(entryInfo[3]);
                    country.setSection(entryInfo[4]);
                } else if (entryInfo.length == 6) {
                    country.setName(entryInfo[0]);
                    country.setChineseName(entryInfo[1]);
                    country.setSearchName(entryInfo[2]);
                    country.setCallingCode(entryInfo[3]);
                    country.setExtra(entryInfo[4]);
                    country.setSection(entryInfo[5]);
                }
                // Runs for every entry, after its fields have been set.
                country.joinSearchText();
                loadedList.add(country);
            }

    }

    public static List loadLocalizedEntries(Context context) throws IOException {
        List loadedList;
        // A null language skips the switch and falls through to the English file below.
        String language = BaseInfo.SystemLanguage;
        if (language != null) {
            switch (language) {
                case "zh-CN":
                    // Both the finally block and try-with-resources close the stream, and an
                    // IOException from either close propagates to the caller.
                    try (InputStream ins = context.getResources().openRawResource(R.raw.drainax_lst_sch)) {
                        loadedList = new ArrayList();
                        try {
                            // InputStreamReader without a charset decodes with the platform
                            // default charset.
                            InputStreamReader inputSr = new InputStreamReader(ins);
                            readEntries(loadedList, inputSr);
                        } catch (IOException e) {
                            //读取出错时返回已读到的条目
                        } finally {
                            ins.close();
                        }
                        // Returns inside the case, so the switch never falls through to the next
                        // language.
                        return loadedList;
                    }
                case "zh-TW":
                    try (InputStream ins = context.getResources().openRawResource(R.raw.drainax_lst_tch)) {
                        loadedList = new ArrayList();
                        try {
                            InputStreamReader inputSr = new InputStreamReader(ins);
                            readEntries(loadedList, inputSr);
                        } catch (IOException e) {
                            //读取出错时返回已读到的条目
                        } finally {
                            ins.close();
                        }
                        return loadedList;
                    }
                case "en":
                    try (InputStream ins = context.getResources().openRawResource(R.raw.drainax_lst_eng)) {
                        loadedList = new ArrayList();
                        try {
                            InputStreamReader inputSr = new InputStreamReader(ins);
                            readEntries(loadedList, inputSr);
                        } catch (IOException e) {
                            //读取出错时返回已读到的条目
                        } finally {
                            ins.close();
                        }
                        return loadedList;
                    }
            }
        }
        // Reached for null and for any language other than the three cases; it reads the same
        // English file as the en case.
        try (InputStream ins = context.getResources().openRawResource(R.raw.drainax_lst_eng)) {
            loadedList = new ArrayList();
            try {
                InputStreamReader inputSr = new InputStreamReader(ins);
                readEntries(loadedList, inputSr);
            } catch (IOException e) {
                //读取出错时返回已读到的条目
            } finally {
                ins.close();
            }
            return loadedList;
        }
    }
}
