/*
 * Plain holder for an address string, a nat string and an integer rule_id, with getters and
 * setters. @Parcel marks it for Parceler, and Exit$$Parcelable reads and writes these public
 * fields directly.
 */
package cn.callebex.n2ping.BaseClass;

import org.parceler.Parcel;

@Parcel
public class Exit {
    public String addr;
    public String nat;
    public int rule_id;

    public String getAddr() {
        return addr;
    }

    public String getNat() {
        return nat;
    }

    public int getRule_id() {
        return rule_id;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public void setNat(String nat) {
        this.nat = nat;
    }

    public void setRule_id(int rule_id) {
        this.rule_id = rule_id;
    }
}
