/*
 * Per-connection traffic record: domain, IP, port, protocol, process, the matching rule, a flow
 * group and offset, and uplink and downlink rates and totals. It is a plain holder with a getter
 * and setter per field. Nothing here converts units or checks values, so what a caller sets is
 * exactly what it reads back.
 */
package cn.callebex.n2ping.bean;

public class TrafficInfoBean {
    private String domain;
    /**
     * Unlike uplink_rate this rate carries no unit note, and neither rate is converted here.
     * Display code must apply units itself.
     */
    private long downlink_rate;
    //bytes
    private long downlink_traffic;
    private int flow_group;
    private long flow_offset;
    private String ip;
    private String matching_rule;
    /**
     * Stored as set, with no range check on the port number.
     */
    private int port;
    private String process;
    private String protocol;
    //bytes
    private long uplink_rate;
    //bytes
    private long uplink_traffic;

    public String getDomain() {
        return domain;
    }

    public long getDownlink_rate() {
        return downlink_rate;
    }

    public long getDownlink_traffic() {
        return downlink_traffic;
    }

    public int getFlow_group() {
        return flow_group;
    }

    public long getFlow_offset() {
        return flow_offset;
    }

    public String getIp() {
        return ip;
    }

    public String getMatching_rule() {
        return matching_rule;
    }

    public int getPort() {
        return port;
    }

    public String getProcess() {
        return process;
    }

    public String getProtocol() {
        return protocol;
    }

    public long getUplink_rate() {
        return uplink_rate;
    }

    public long getUplink_traffic() {
        return uplink_traffic;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setDownlink_rate(long downlink_rate) {
        this.downlink_rate = downlink_rate;
    }

    public void setDownlink_traffic(long downlink_traffic) {
        this.downlink_traffic = downlink_traffic;
    }

    public void setFlow_group(int flow_group) {
        this.flow_group = flow_group;
    }

    public void setFlow_offset(long flow_offset) {
        this.flow_offset = flow_offset;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setMatching_rule(String matching_rule) {
        this.matching_rule = matching_rule;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setProcess(String process) {
        this.process = process;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setUplink_rate(long uplink_rate) {
        this.uplink_rate = uplink_rate;
    }

    public void setUplink_traffic(long uplink_traffic) {
        this.uplink_traffic = uplink_traffic;
    }
}
