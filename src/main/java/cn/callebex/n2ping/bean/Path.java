/*
 * Describes one route with its quality measures: entrance IP and port, exit address and NAT, delay
 * and loss for legs a, b and c, a destination, a traffic level and a rule id. ExportReport and
 * ExportStatus build these through the eleven-argument constructor from OptimalEntranceExit data.
 * The no-arg constructor and setters allow filling it field by field instead.
 */
package cn.callebex.n2ping.bean;

public class Path {
    /**
     * The argument order is fixed: both delays come before both losses, and destination comes
     * before traffic_level and rule_id. Swapping two arguments of the same type compiles silently,
     * so callers must match this order.
     */
    public Path(String entrance_ip, int entrance_port, String exit_addr, String exit_nat, long delay_a, long delay_b, int lost_a, int lost_b, String destination, int traffic_level, int rule_id) {
        this.entrance_ip = entrance_ip;
        this.entrance_port = entrance_port;
        this.exit_addr = exit_addr;
        this.exit_nat = exit_nat;
        this.delay_a = delay_a;
        this.delay_b = delay_b;
        this.lost_a = lost_a;
        this.lost_b = lost_b;
        this.destination = destination;
        this.traffic_level = traffic_level;
        this.rule_id = rule_id;
    }

    /**
     * delay_c and lost_c are not set by either constructor and stay 0 until their setters are
     * called.
     */
    private long delay_c;

    private int lost_c;

    private int rule_id;

    private String entrance_ip;
    private int entrance_port;

    private String exit_addr;
    private String exit_nat;

    private long delay_a;

    private long delay_b;

    private int lost_a;

    private int lost_b;

    private String destination;

    private int traffic_level;

    /**
     * Leaves every string null and every number 0 until the setters are called.
     */
    public Path() {
    }

    public long getDelay_a() {
        return delay_a;
    }

    public long getDelay_b() {
        return delay_b;
    }

    public long getDelay_c() {
        return delay_c;
    }

    public String getDestination() {
        return destination;
    }

    public String getEntrance_ip() {
        return entrance_ip;
    }

    public int getEntrance_port() {
        return entrance_port;
    }

    public String getExit_addr() {
        return exit_addr;
    }

    public String getExit_nat() {
        return exit_nat;
    }

    public int getLost_a() {
        return lost_a;
    }

    public int getLost_b() {
        return lost_b;
    }

    public int getLost_c() {
        return lost_c;
    }

    public int getRule_id() {
        return rule_id;
    }

    public int getTraffic_level() {
        return traffic_level;
    }

    public void setDelay_a(long delay_a) {
        this.delay_a = delay_a;
    }

    public void setDelay_b(long delay_b) {
        this.delay_b = delay_b;
    }

    public void setDelay_c(long delay_c) {
        this.delay_c = delay_c;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setEntrance_ip(String entrance_ip) {
        this.entrance_ip = entrance_ip;
    }

    public void setEntrance_port(int entrance_port) {
        this.entrance_port = entrance_port;
    }

    public void setExit_addr(String exit_addr) {
        this.exit_addr = exit_addr;
    }

    public void setExit_nat(String exit_nat) {
        this.exit_nat = exit_nat;
    }

    public void setLost_a(int lost_a) {
        this.lost_a = lost_a;
    }

    public void setLost_b(int lost_b) {
        this.lost_b = lost_b;
    }

    public void setLost_c(int lost_c) {
        this.lost_c = lost_c;
    }

    public void setRule_id(int rule_id) {
        this.rule_id = rule_id;
    }

    public void setTraffic_level(int traffic_level) {
        this.traffic_level = traffic_level;
    }
}
