// Stand-in for the ApmInsight SDK's AppLog request config (not served by a public registry): the
// register and report URLs.
package applog;

public class RequestConfig {
    final String registerUrl;
    final String[] reportUrls;

    RequestConfig(String registerUrl, String[] reportUrls) {
        this.registerUrl = registerUrl;
        this.reportUrls = reportUrls;
    }

    public static class RequestConfigBuilder {
        private String registerUrl;
        private String[] reportUrls;

        public RequestConfigBuilder setRegisterUrl(String registerUrl) {
            this.registerUrl = registerUrl;
            return this;
        }

        public RequestConfigBuilder setReportUrls(String[] reportUrls) {
            this.reportUrls = reportUrls;
            return this;
        }

        public RequestConfig build() {
            return new RequestConfig(registerUrl, reportUrls);
        }
    }
}
