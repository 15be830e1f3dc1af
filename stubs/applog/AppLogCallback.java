// Stand-in for the ApmInsight SDK's AppLog logger callback (not served by a public registry).
package applog;

public interface AppLogCallback {
    void log(String message, Throwable throwable);
}
