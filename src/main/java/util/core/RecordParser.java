package util.core;

import java.util.ArrayList;

import cn.callebex.n2ping.core.callebex.IpData;

public abstract class RecordParser {
    private static ArrayList<IpData> pendingRecords = new ArrayList<IpData>();
    private static ArrayList<IpData> records = new ArrayList<IpData>();

    public static void parseLine(String line) {
        // Fields are tab-separated: receive time, send time, ping time, count. Lines with fewer
        // than four fields are skipped, and extra fields are ignored. A non-numeric field throws
        // NumberFormatException.
        String[] contents = line.split("\t");
        if (contents.length < 4) {
            return;
        }
        IpData record = new IpData();
        record.setTimeRec(Long.parseLong(contents[0]));
        record.setTimeSend(Long.parseLong(contents[1]));
        record.setTimePing(Integer.parseInt(contents[2]));
        record.setCount(Integer.parseInt(contents[3]));
        records.add(record);




    }

    /**
     * Returns the live list rather than a copy, so callers see records added later.
     */
    public static ArrayList<IpData> getRecords() {
        return records;
    }
}
