// Stand-in for the ApmInsight SDK's AppLog device-registration listener (not served by a public registry).
package applog;

public interface RegisterListener {
    void onRegisterSuccess(boolean first, String did, String iid, String ssid, String oldDid, String oldIid, String oldSsid);

    void onRegisterFailure(String did, String iid, String ssid);
}
