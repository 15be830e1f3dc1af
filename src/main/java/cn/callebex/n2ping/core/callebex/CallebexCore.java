/*
 * Holds process-wide route and session state in static fields: a general and a DNS list of
 * OptimalEntranceExit, each with a matching last list, parsed JSON entrance and exit arrays,
 * traffic beans, flags and limits. The two add methods keep their list keyed by group name:
 * entries whose id_group_name equals the new one's are removed, then the new entry is appended.
 * Both lock the class monitor and then the target list, so other code shares only the list monitor
 * with them.
 */
package cn.callebex.n2ping.core.callebex;

import cn.callebex.n2ping.bean.BigTrafficChangeBean;
import cn.callebex.n2ping.bean.UserIpInfoBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class CallebexCore {
    /**
     * volatile makes a reassigned list reference visible to other threads at once; it gives no
     * guarantee about changes to the list's contents.
     */
    public static volatile List<OptimalEntranceExit> app_last_dns_OptimalEntranceExit = new ArrayList<OptimalEntranceExit>();
    public static volatile List<OptimalEntranceExit> app_last_OptimalEntranceExit = new ArrayList<OptimalEntranceExit>();
    public static boolean app_exit_reason = false;
    public static boolean appIsDuringResniffer = false;
    public static BigTrafficChangeBean bigTrafficChangeBean = new BigTrafficChangeBean();
    public static BigTrafficChangeBean bigTrafficChange80443Bean = new BigTrafficChangeBean();
    public static volatile ArrayList<String> app_change_path_SS_groupname = new ArrayList<String>();
    public static String app_m_new_version_download_url = "";
    public static boolean app_outdated = false;
    public static long app_switch_begin_time;
    public static long app_switch_end_time;
    public static String app_eventId;
    public static long app_flow_id;
    public static int app_dns_rule_traffic_level;
    public static volatile List<OptimalEntranceExit> app_OptimalEntranceExit = new ArrayList<OptimalEntranceExit>();
    public static volatile List<OptimalEntranceExit> app_dns_OptimalEntranceExit = new ArrayList<OptimalEntranceExit>();
    public static JSONArray app_dns_array_entrance;
    public static JSONArray app_dns_rule_exits;
    public static JSONArray app_array_entrance;
    public static String app_faked_exit_str;
    public static String app_rules;
    public static UserIpInfoBean mUserIpInfo;
    public static ArrayList<IpData> app_ipList;
    public static int m_down_limit;
    public static int m_up_limit;

    /**
     * Matching calls equals on the stored entry's group name, so an entry already in the list with
     * a null id_group_name makes this throw NullPointerException.
     */
    public static synchronized void addDnsOptimal(OptimalEntranceExit optimal) {

        synchronized (app_dns_OptimalEntranceExit) {
            for (int i = 0; i < app_dns_OptimalEntranceExit.size(); i++) {
                if (app_dns_OptimalEntranceExit.get(i).getId_group_name().equals(optimal.getId_group_name())) {
                    app_dns_OptimalEntranceExit.remove(i);
                }
            }
            // Appending at the end leaves the most recently added group last in the list.
            app_dns_OptimalEntranceExit.add(optimal);
        }
    }

    public static synchronized void addOptimal(OptimalEntranceExit optimal) {
        synchronized (app_OptimalEntranceExit) {
            for (int i = 0; i < app_OptimalEntranceExit.size(); i++) {
                if (app_OptimalEntranceExit.get(i).getId_group_name().equals(optimal.getId_group_name())) {
                    app_OptimalEntranceExit.remove(i);
                }
            }
            app_OptimalEntranceExit.add(optimal);
        }
    }
}
