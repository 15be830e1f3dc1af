/*
 * Holds one log record of a matched connection: uid, flow id, rule id, destination IP, domain and
 * port. The record is stamped with the time it was created.
 */
package cn.callebex.n2ping.bean;

import net.TimeUtils;

public class LogReport {
    int uid;
    long flow_id;
    int rule_id;
    String domain;
    String dst_ip;
    int dst_port;
    /**
     * Filled from TimeUtils.now() when the object is constructed; setTime can overwrite it
     * afterwards.
     */
    String time = TimeUtils.now();

    /**
     * Parameter order puts dst_ip before domain, unlike the field order, so callers must pass the
     * IP fourth and the domain fifth.
     */
    public LogReport(int uid, long flow_id, int rule_id, String dst_ip, String domain, int dst_port) {
        this.uid = uid;
        this.flow_id = flow_id;
        this.rule_id = rule_id;
        this.domain = domain;
        this.dst_ip = dst_ip;
        this.dst_port = dst_port;
    }

    public String getDomain() {
        return domain;
    }

    public String getDst_ip() {
        return dst_ip;
    }

    public int getDst_port() {
        return dst_port;
    }

    public long getFlow_id() {
        return flow_id;
    }

    public int getRule_id() {
        return rule_id;
    }

    public String getTime() {
        return time;
    }

    public int getUid() {
        return uid;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setDst_ip(String dst_ip) {
        this.dst_ip = dst_ip;
    }

    public void setDst_port(int dst_port) {
        this.dst_port = dst_port;
    }

    public void setFlow_id(long flow_id) {
        this.flow_id = flow_id;
    }

    public void setRule_id(int rule_id) {
        this.rule_id = rule_id;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }
}
