/*
 * Records one speed test for display and for passing between Android components. It holds start
 * and end times, download and upload totals in KB, and a list of chart points of speed samples.
 * From these it derives average speed, formatted flow, dates, times and duration. setStart calls
 * reset, which clears end and the samples and seeds three baseline points. A run should therefore
 * go setStart, then addSpeedEntry repeatedly, then setEnd. The object is written to a Parcel and
 * rebuilt from one in the same field order.
 */
package cn.callebex.n2ping.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.github.mikephil.charting.data.Entry;

public class LastSpeedDetailBean implements Parcelable {
    /**
     * 开始测速的时间
     */
    private Date start;
    /**
     * 结束测速的时间
     */
    private Date end;

    /**
     * 本次测速的时长
     */
    private String speedTime;

    /**
     * 消耗的总流量，单位KB
     */
    private double downloadFlow;
    private double uploadFlow;

    private List<Entry> entryList = new ArrayList<>();

    /**
     * Up to two decimals with trailing zeros dropped: 3.456 prints "3.46" and 2.0 prints "2".
     */
    private DecimalFormat nf = new DecimalFormat("#.##");


    /**
     * 设置开始时间，不能为空
     */
    public void setStart(Date start) {
        // reset runs first and nulls end, so calling setStart after setEnd discards the end time
        // and all samples.
        reset();
        this.start = start;
    }

    /**
     * 设置结束时间，不能为空
     */
    public void setEnd(Date end) {
        this.end = end;
    }

    public void setDownloadFlow(double downloadFlow) {
        this.downloadFlow = downloadFlow;
    }

    public void setUpFlow(double upFlow) {
        this.uploadFlow = upFlow;
    }

    /**
     * Example: 3725 s gives hour 1, minute 62 % 60 = 2 and second 5, printed as "01:02:05". Hours
     * of 100 or more print in full.
     */
    private String secToTime(int time) {
        int hour = time / 3600;
        int minute = time / 60 % 60;
        int second = time % 60;
        return unitFormat(hour) + ":" + unitFormat(minute) + ":" + unitFormat(second);
    }

    private String unitFormat(int i) {
        String retStr = null;
        // Only 0 to 9 get a leading zero, so negative values and values of 10 or more print as
        // they are.
        if (i >= 0 && i < 10)
            retStr = "0" + Integer.toString(i);
        else
            retStr = "" + i;
        return retStr;
    }

    /**
     * Seeds points at x 0, 1 and 2 with y 0, 0.3 and 0.7. All are below 1, so getAveargeSpeed
     * never counts them.
     */
    private void initEntry() {
        entryList.add(new Entry(0f, 0f));
        entryList.add(new Entry(1f, 0.3f));
        entryList.add(new Entry(2f, 0.7f));
    }

    /**
     * 清空
     */
    public void reset() {
        start = null;
        end = null;
        entryList.clear();
        initEntry();
    }

    public void addSpeedEntry(float speed) {
        // The x value is the current list size, so after the three seed points the first sample
        // lands at x 3.
        int index = entryList.size();
        entryList.add(new Entry(index, speed));
    }

    /**
     * 返回平均速度，单位Mb/s
     */
    public String getAveargeSpeed() {
        int count = 0;
        double sum = 0;
        for (int i = 0; i < entryList.size(); i++) {
            float value = entryList.get(i).getY();
            // Only samples of at least 1 count, which excludes the seed points and any near-zero
            // readings.
            if (value >= 1f) {
                count++;
                sum += value;
            }
        }
        // With no qualifying sample it returns the fixed text "0.1" rather than dividing by zero.
        if (count == 0) return "0.1";
        double result = sum / count;
        //转换成Mb/s
        result = result / 1024 * 8;
        return nf.format(result);
    }

    /**
     * 返回下行流量 Mb
     */
    public String getDownloadFlow() {
        // Example: 1536 KB becomes 1.5, printed "1.5".
        double result = downloadFlow / 1024;
        return nf.format(result);
    }

    public String getEndDate() {
        // A missing end is filled with the current time and kept, so later getEndTime and
        // getSpeedTime calls see that time too.
        if (end == null) {
            end = new Date();
        }
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("MM-dd");
        return sdf.format(end);
    }

    public String getEndTime() {
        // Unlike getEndDate there is no null check; end must already be set by setEnd or an
        // earlier getEndDate.
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("HH:mm");
        return sdf.format(end);
    }

    public List<Entry> getEntryList() {
        return entryList;
    }


    public String getSpeedTime() {
        // The millisecond difference is cast to int before dividing by 1000. Example: 90500 ms
        // gives 90 s, which prints "00:01:30". start and end must both be non-null.
        int seconds = (int) (end.getTime() - start.getTime()) / 1000;
        return secToTime(seconds);
    }

    /**
     * 获取开始测试的时间，格式MM-dd
     */
    public String getStartDate() {
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("MM-dd");
        // start must be set; reset and the Parcel constructor can leave it null.
        return sdf.format(start);
    }

    public String getStartTime() {
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("HH:mm");
        return sdf.format(start);
    }

    public String getUpFlow() {
        return nf.format(uploadFlow / 1024);
    }

    public static final Creator<LastSpeedDetailBean> CREATOR = new Creator<LastSpeedDetailBean>() {
        @Override
        public LastSpeedDetailBean createFromParcel(Parcel in) {
            return new LastSpeedDetailBean(in);
        }

        @Override
        public LastSpeedDetailBean[] newArray(int size) {
            return new LastSpeedDetailBean[size];
        }
    };

    /**
     * The no-arg constructor seeds the baseline points, so a fresh bean already has three entries.
     */
    public LastSpeedDetailBean() {
        initEntry();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // -1 marks a missing date, and the Parcel constructor maps -1 back to null. This write
        // order must match the read order exactly.
        dest.writeLong(start != null ? start.getTime() : -1);
        dest.writeLong(end != null ? end.getTime() : -1);
        dest.writeString(speedTime);
        dest.writeDouble(downloadFlow);
        dest.writeDouble(uploadFlow);
        dest.writeTypedList(entryList);
    }

    /**
     * Reads fields in the same order writeToParcel wrote them. initEntry is not called, so the
     * entry list is exactly what was parceled. nf comes from its field initializer as usual.
     */
    protected LastSpeedDetailBean(Parcel in) {
        long tmpStart = in.readLong();
        start = tmpStart == -1 ? null : new Date(tmpStart);
        long tmpEnd = in.readLong();
        end = tmpEnd == -1 ? null : new Date(tmpEnd);
        speedTime = in.readString();
        downloadFlow = in.readDouble();
        uploadFlow = in.readDouble();
        entryList = in.createTypedArrayList(Entry.CREATOR);
    }
}
