// Stand-in for the ApmInsight SDK's ttnet upload service interface (not served by a public registry).
package app.net.body;

public interface SsService {
}
