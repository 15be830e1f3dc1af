package cn.callebex.n2ping.core.callebex;

import netcodec.NetUtils;

/**
 * toString prints first and second as IP text via NetUtils.ipToString; area and isp print as plain
 * numbers.
 */
public class IpData {
    public long first;
    public long second;
    public int area;
    public int isp;

    public IpData() {

    }

    public void setArea(int area) {
        this.area = area;
    }

    public void setFirst(long first) {
        this.first = first;
    }

    public void setIsp(int isp) {
        this.isp = isp;
    }

    public void setSecond(long second) {
        this.second = second;
    }

    @Override
    public String toString() {
        return "IPData{" +
                "first=" + NetUtils.ipToString(first) +
                ", second=" + NetUtils.ipToString(second) +
                ", area=" + area +
                ", isp=" + isp +
                '}';
    }
}
