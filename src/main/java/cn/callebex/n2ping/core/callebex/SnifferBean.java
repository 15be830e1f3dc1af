/*
 * Plain holder for one sniffed flow: a flow id, target and NAT addresses as text, an exit number,
 * a flow level and a flag string.
 */
package cn.callebex.n2ping.core.callebex;

public class SnifferBean {

    /**
     * flag starts as "B" for every new instance. The other fields stay at 0 or null until their
     * setters run.
     */
    String flag = "B";
    long flow_id;
    String target_ip;
    String nat_ip;
    int exit;
    int flow_level;

    public SnifferBean() {
    }

    public int getExit() {
        return exit;
    }

    public String getFlag() {
        return flag;
    }

    public long getFlow_id() {
        return flow_id;
    }

    public int getFlow_level() {
        return flow_level;
    }

    public String getNat_ip() {
        return nat_ip;
    }

    public String getTarget_ip() {
        return target_ip;
    }

    public void setExit(int exit) {
        this.exit = exit;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public void setFlow_id(long flow_id) {
        this.flow_id = flow_id;
    }

    public void setFlow_level(int flow_level) {
        this.flow_level = flow_level;
    }

    public void setNat_ip(String nat_ip) {
        this.nat_ip = nat_ip;
    }

    public void setTarget_ip(String target_ip) {
        this.target_ip = target_ip;
    }
}
