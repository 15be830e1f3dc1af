/*
 * Database row for the xUtils ORM, stored in table AppCheckedList, holding one app package name
 * keyed by an id, with a getter and setter for each column.
 */
package cn.callebex.n2ping.bean;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "AppCheckedList")
public class AppChecked {
    //标签的id,建表的时候都必须有这个东西
    @Column(name = "id", isId = true,autoGen =false )
    int id;
    //App的包名
    @Column(name = "AppPackageName")
    public String AppPackageName;
    public String getAppPackageName() {
        return AppPackageName;
    }

    public int getId() {
        return id;
    }

    public void setAppPackageName(String appPackageName) {
        AppPackageName = appPackageName;
    }

    public void setId(int id) {
        this.id = id;
    }
}
