/*
 * Snapshot of the current route status: a MAC, a uid kept as a string, and a Path list converted
 * from OptimalEntranceExit entries.
 */
package cn.callebex.n2ping.bean;

import cn.callebex.n2ping.core.callebex.OptimalEntranceExit;

import java.util.ArrayList;
import java.util.List;

public class ExportStatus {
    private String mac;
    private List<Path> path;
    private String uid;

    public String getMac() {
        return mac;
    }

    public List<Path> getPath() {
        return path;
    }

    public String getUid() {
        return uid;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    /**
     * Same mapping as ExportReport's path setters: order is preserved and destination is always
     * empty. Each call replaces path with a freshly built list, and a null argument throws in the
     * loop.
     */
    public void setPath(List<OptimalEntranceExit> list) {
        List<Path> mPathList = new ArrayList<>();
        for(OptimalEntranceExit bean:list){
            Path mPath = new Path(bean.getEntranceIP(),bean.getEntrancePort(),bean.getExitCode(),bean.getExitNat(),
                    bean.getaPartDelay(),bean.getbPartDelay(),bean.getaPartLost(),bean.getbPartLost(),"",bean.getFlow_level(),bean.getId());

            mPathList.add(mPath);
        }
        this.path = mPathList;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
