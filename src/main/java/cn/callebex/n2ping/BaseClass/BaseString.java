/*
 * Holds the base URLs the app builds requests from: API lines, H5 and file-server roots, their
 * test counterparts, policy pages, the WeChat API root and public-IP lookup endpoints. Everything
 * is a mutable static except SYSTEM_PLAT and SYSTEM. The static block runs after the field
 * initializers, so a set n2ping.server property overrides the defaults.
 */
package cn.callebex.n2ping.BaseClass;

public class BaseString {
    public static String CLIENT_VERSION;
    public static String[] PRE_LIST = new String[]{
            "https://api.alpha.example/",//正式线路1
            "https://api.beta.example/",//正式线路2
            "https://203.0.113.10:8443/"};//正式线路3

    public static String FD_WEB_SERVER_STR = "https://files.gamma.example";
    /**
     * Static initializers run in textual order, so PRE_LIST is already filled when PRE takes its
     * first entry.
     */
    public static String PRE = PRE_LIST[0];//正式API
    public static String PRE_H5 = "https://h5.delta.example/";//正式H5
    public static final String SYSTEM_PLAT = "mobile";
    public static final String SYSTEM = "android";
    public static String PRE_TEST = "https://api.test.example/";//测试API
    public static String PRE_H5_TEST = "https://www.test.example/";//测试H5
    public static String FD_WEB_SERVER_STR_TEST = "https://files.test.example/";//测试FD服务器

    public static boolean app_is_google_version=false;//谷歌版本标志

    public static String H5_Privacy = "https://www.gamma.example/news/posts/435";
    public static String H5_User_Protocol = "https://www.gamma.example/terms-of-use/terms-of-use.html";
    public static String H5_Children_Policy = "https://www.gamma.example/news/posts/527";
    public static String WX_API = "https://api.weixin.qq.com/";
    /** Public-IP lookups: ipip text, cip.cc text, the bare address, JSON with "proto". */
    public static String[] IP_LOOKUP = {"https://myip.ipip.net/", "http://www.cip.cc/", "https://icanhazip.com/", "https://api.ip.sb/geoip"};

    // -Dn2ping.server=http://127.0.0.1:PORT/ points every request of the app at that one server.
    static {
        if (System.getProperty("n2ping.server") != null) useServer(System.getProperty("n2ping.server"));
    }

    /**
     * The base should end with "/" because suffixes are appended directly, e.g. base B/ gives
     * B/h5/ and B/fd. The test URLs and the policy pages are left unchanged.
     */
    public static void useServer(String baseUrl) {
        PRE_LIST = new String[]{baseUrl, baseUrl, baseUrl};
        PRE = baseUrl;
        PRE_H5 = baseUrl + "h5/";
        FD_WEB_SERVER_STR = baseUrl + "fd";
        WX_API = baseUrl;
        IP_LOOKUP = new String[]{baseUrl + "ip/ipip", baseUrl + "ip/cip", baseUrl + "ip/plain", baseUrl + "ip/proto"};
    }
}
