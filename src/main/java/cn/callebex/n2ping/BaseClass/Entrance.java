/*
 * Plain holder for an entrance node's ip and port, both as strings, passed between components
 * through Entrance$$Parcelable.
 */
package cn.callebex.n2ping.BaseClass;

import org.parceler.Parcel;

/**
 * An entrance node as TestService receives it; fields stay public for Entrance$$Parcelable.
 */
@Parcel
public class Entrance {
    public String ip;
    public String port;

    public String getIp() {
        return ip;
    }

    public String getPort() {
        return port;
    }
}
