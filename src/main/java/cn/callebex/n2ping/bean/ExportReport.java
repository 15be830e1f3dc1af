/*
 * Builds a path-switch report: a flow id, MAC, query id, uid, three timestamps and two Path lists
 * for the routes before and after the switch. The path setters take OptimalEntranceExit entries
 * and turn each into a Path, while the getters return the converted Path lists. The report type
 * therefore never holds OptimalEntranceExit objects itself.
 */
package cn.callebex.n2ping.bean;

import cn.callebex.n2ping.core.callebex.OptimalEntranceExit;

import java.util.ArrayList;
import java.util.List;

public class ExportReport {
    private long flow_id;
    private String mac;
    private List<Path> new_path;
    private List<Path> old_path;
    private String query_id;
    private long receive_time;
    private long switch_time;
    private long trigger_time;
    private int uid;

    public long getFlow_id() {
        return flow_id;
    }

    public String getMac() {
        return mac;
    }

    public List<Path> getNew_path() {
        return new_path;
    }

    public List<Path> getOld_path() {
        return old_path;
    }

    public String getQuery_id() {
        return query_id;
    }

    public long getReceive_time() {
        return receive_time;
    }

    public long getSwitch_time() {
        return switch_time;
    }

    public long getTrigger_time() {
        return trigger_time;
    }

    public int getUid() {
        return uid;
    }

    public void setFlow_id(long flow_id) {
        this.flow_id = flow_id;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    /**
     * Each OptimalEntranceExit becomes a Path in input order: entrance IP and port, exit code as
     * exit_addr, exit NAT, the A/B part delays and losses, flow level as traffic_level and id as
     * rule_id. destination is always the empty string. A null list throws NullPointerException in
     * the loop, and an empty list stores an empty list.
     */
    public void setNew_path(List<OptimalEntranceExit> list) {
        List<Path> mPathList = new ArrayList<>();
       for(OptimalEntranceExit bean:list){
            Path mPath = new Path(bean.getEntranceIP(),bean.getEntrancePort(),bean.getExitCode(),bean.getExitNat(),
                    bean.getaPartDelay(),bean.getbPartDelay(),bean.getaPartLost(),bean.getbPartLost(),"",bean.getFlow_level(),bean.getId());
           mPathList.add(mPath);
       }
        // A new list is built on every call, so adding to or removing from the caller's list later
        // does not change new_path.
        this.new_path = mPathList;
    }

    /**
     * Uses the same field-by-field mapping as setNew_path. A change to the mapping has to be made
     * in both setters, and in ExportStatus.setPath, or old and new paths will no longer be
     * comparable.
     */
    public void setOld_path(List<OptimalEntranceExit> list) {
        List<Path> mPathList = new ArrayList<>();
        for(OptimalEntranceExit bean:list){
            Path mPath = new Path(bean.getEntranceIP(),bean.getEntrancePort(),bean.getExitCode(),bean.getExitNat(),
                    bean.getaPartDelay(),bean.getbPartDelay(),bean.getaPartLost(),bean.getbPartLost(),"",bean.getFlow_level(),bean.getId());

            mPathList.add(mPath);
        }
        this.old_path = mPathList;
    }

    public void setQuery_id(String query_id) {
        this.query_id = query_id;
    }

    public void setReceive_time(long receive_time) {
        this.receive_time = receive_time;
    }

    public void setSwitch_time(long switch_time) {
        this.switch_time = switch_time;
    }

    public void setTrigger_time(long trigger_time) {
        this.trigger_time = trigger_time;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }
}
