// Stand-in for the ApmInsight SDK's AppLog init config (not served by a public registry).
package applog;

public class AppLogInitConfig {
    final String aid;
    final String token;
    final String channel;
    String did;
    RequestConfig requestConfig;
    AppLogCallback logger;

    public AppLogInitConfig(String aid, String token, String channel) {
        this.aid = aid;
        this.token = token;
        this.channel = channel;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public void setRequestConfig(RequestConfig requestConfig) {
        this.requestConfig = requestConfig;
    }

    public void setLogger(AppLogCallback logger) {
        this.logger = logger;
    }
}
