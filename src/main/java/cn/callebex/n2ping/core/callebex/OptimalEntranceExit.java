/*
 * Instances are filled through setters, ranked by total delay through TotalDelayComparator, and
 * overwritten in place by copyObjValue, which takes values from another instance. Delay and loss
 * are each kept in an a part and a b part next to a total.
 */
package cn.callebex.n2ping.core.callebex;

import java.util.Comparator;

/**
 * One candidate route from an entrance to an exit. id_group_name is the key under which
 * CallebexCore keeps one entry per group.
 */
public class OptimalEntranceExit {

    int id;
    int group_id;
    int group_up_rate;
    int group_down_rate;
    /**
     * CallebexCore compares this key with String.equals in addOptimal and addDnsOptimal.
     */
    String id_group_name;
    String entranceIP;
    int entrancePort;
    String addr;
    String exitCode;
    String exitNat;
    String ip_arrive;
    String ent_group;
    String exit_group;
    /**
     * TotalDelayComparator reads only this field; nothing in this class links it to aPartDelay or
     * bPartDelay.
     */
    long totalDelay;
    long aPartDelay;
    long bPartDelay;
    int flow_level;
    int aPartLost;
    int bPartLost;

    /**
     * This is a raw Comparator, so both arguments are cast. Anything other than an
     * OptimalEntranceExit throws ClassCastException. Sorting with it puts routes in order from
     * lowest to highest total delay.
     */
    public static class TotalDelayComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            OptimalEntranceExit ubean1 = (OptimalEntranceExit) o1;
            OptimalEntranceExit ubean2 = (OptimalEntranceExit) o2;

            long delay1 = ubean1.getTotalDelay();

            long delay2 = ubean2.getTotalDelay();

            // The longs are compared explicitly instead of subtracted, because a difference could
            // overflow or be cut off when narrowed to int. For example, delays 30 and 45 return
            // -1, which puts the 30 route first.
            if (delay1 > delay2) {
                return 1;
            } else if (delay1 == delay2) {
                return 0;
            } else {
                return -1;
            }
        }
    }

    /**
     * Assigns the listed fields from bean to this instance, so code holding this reference sees
     * the new values without getting a new object. bean must be non-null or the first read throws
     * NullPointerException. String fields end up shared, which is harmless because String is
     * immutable.
     */
    public void copyObjValue(OptimalEntranceExit bean) {
        this.id = bean.id;
        this.group_id = bean.group_id;
        this.group_up_rate = bean.group_up_rate;
        this.group_down_rate = bean.group_down_rate;
        this.id_group_name = bean.id_group_name;
        this.entranceIP = bean.entranceIP;
        this.entrancePort = bean.entrancePort;
        this.addr = bean.addr;
        this.exitCode = bean.exitCode;
        this.exitNat = bean.exitNat;
        this.totalDelay = bean.totalDelay;
        this.aPartDelay = bean.aPartDelay;
        this.bPartDelay = bean.bPartDelay;
        this.flow_level = bean.flow_level;
        this.aPartLost = bean.aPartLost;
        this.bPartLost = bean.bPartLost;
        this.entranceIP = bean.entranceIP;
        this.exit_group = bean.exit_group;
        this.ip_arrive = bean.ip_arrive;
    }

    public String getAddr() {
        return addr;
    }

    public String getEnt_group() {
        return ent_group;
    }

    public String getEntranceIP() {
        return entranceIP;
    }

    public int getEntrancePort() {
        return entrancePort;
    }

    public String getExitCode() {
        return exitCode;
    }

    public String getExitNat() {
        return exitNat;
    }

    public String getExit_group() {
        return exit_group;
    }

    public int getFlow_level() {
        return flow_level;
    }

    public int getGroup_down_rate() {
        return group_down_rate;
    }

    public int getGroup_id() {
        return group_id;
    }

    public int getGroup_up_rate() {
        return group_up_rate;
    }

    public int getId() {
        return id;
    }

    /**
     * CallebexCore uses this value as its key. If it is null on an entry already stored in one of
     * its lists, that entry makes the add methods throw when it is compared. A new entry with a
     * null name only fails to match.
     */
    public String getId_group_name() {
        return id_group_name;
    }

    public String getIp_arrive() {
        return ip_arrive;
    }

    public long getTotalDelay() {
        return totalDelay;
    }

    public long getaPartDelay() {
        return aPartDelay;
    }

    public int getaPartLost() {
        return aPartLost;
    }

    public long getbPartDelay() {
        return bPartDelay;
    }

    public int getbPartLost() {
        return bPartLost;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public void setEnt_group(String ent_group) {
        this.ent_group = ent_group;
    }

    public void setEntranceIP(String entranceIP) {
        this.entranceIP = entranceIP;
    }

    public void setEntrancePort(int entrancePort) {
        this.entrancePort = entrancePort;
    }

    public void setExitCode(String exitCode) {
        this.exitCode = exitCode;
    }

    public void setExitNat(String exitNat) {
        this.exitNat = exitNat;
    }

    public void setExit_group(String exit_group) {
        this.exit_group = exit_group;
    }

    public void setFlow_level(int flow_level) {
        this.flow_level = flow_level;
    }

    public void setGroup_down_rate(int group_down_rate) {
        this.group_down_rate = group_down_rate;
    }

    public void setGroup_id(int group_id) {
        this.group_id = group_id;
    }

    public void setGroup_up_rate(int group_up_rate) {
        this.group_up_rate = group_up_rate;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setId_group_name(String id_group_name) {
        this.id_group_name = id_group_name;
    }

    public void setIp_arrive(String ip_arrive) {
        this.ip_arrive = ip_arrive;
    }

    public void setTotalDelay(long totalDelay) {
        this.totalDelay = totalDelay;
    }

    public void setaPartDelay(long aPartDelay) {
        this.aPartDelay = aPartDelay;
    }

    public void setaPartLost(int aPartLost) {
        this.aPartLost = aPartLost;
    }

    public void setbPartDelay(long bPartDelay) {
        this.bPartDelay = bPartDelay;
    }

    public void setbPartLost(int bPartLost) {
        this.bPartLost = bPartLost;
    }
}
