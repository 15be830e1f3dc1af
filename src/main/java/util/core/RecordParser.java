package util.core;

import java.util.ArrayList;

import cn.callebex.n2ping.core.callebex.IpData;

public abstract class RecordParser {
    private static ArrayList<IpData> pendingRecords = new ArrayList<IpData>();
    private static ArrayList<IpData> records = new ArrayList<IpData>();

    public static void parseLine(String line) {
        // Fields are tab-separated: first address, last address, area id, ISP id. Lines with fewer
        // than four fields are skipped, and extra fields are ignored. A non-numeric field throws
        // NumberFormatException.
        String[] contents = line.split("\t");
        if (contents.length < 4) {
            return;
        }
        IpData record = new IpData();
        record.setFirst(Long.parseLong(contents[0]));
        record.setSecond(Long.parseLong(contents[1]));
        record.setArea(Integer.parseInt(contents[2]));
        record.setIsp(Integer.parseInt(contents[3]));
        records.add(record);




    }

    /**
     * Returns the live list rather than a copy, so callers see records added later.
     */
    public static ArrayList<IpData> getRecords() {
        return records;
    }
}
