/*
 * Holds one country entry: names, calling code, section and extra text, plus a searchText built
 * from some of them for matching. The setters only store values, and searchText changes only
 * through setSearchText or joinSearchText, so it has to be rebuilt after any edit.
 */
package cn.callebex.n2ping.UI.View;

import util.core.MiscUtils;

import android.text.TextUtils;

public class CountryCode {
    private String searchName;
    private String callingCode;
    private String section;
    private String chineseName;
    private String name;
    private String extra;
    /**
     * Stays null until joinSearchText or setSearchText runs.
     */
    private String searchText;

    public String getSearchName() {
        return searchName;
    }

    public String getCallingCode() {
        return callingCode;
    }

    public String getSection() {
        return section;
    }

    public String getChineseName() {
        return chineseName;
    }

    public String getName() {
        return name;
    }

    public String getExtra() {
        return extra;
    }

    public String getSearchText() {
        return searchText;
    }


    public void setSearchName(String searchName) {
        this.searchName = searchName;
    }

    public void setCallingCode(String callingCode) {
        this.callingCode = callingCode;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public void setChineseName(String chineseName) {
        this.chineseName = chineseName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    /**
     * Overwrites searchText directly; a later joinSearchText replaces it.
     */
    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }


    /**
     * Joins searchName, callingCode, name and extra in that order. A null or empty extra is passed
     * as "", and section and chineseName are not included. Call this after the last setter: later
     * setter calls leave the stored searchText unchanged.
     */
    public void joinSearchText() {
        // Only extra is normalised here; searchName, callingCode and name reach MiscUtils.join
        // exactly as stored, nulls included.
        this.searchText = MiscUtils.join(
                searchName,
                callingCode,
                name,
                TextUtils.isEmpty(extra) ? "" : extra);
    }
}
