// Stand-in for ByteDance ApmInsight's HttpResponse (not served by a public registry): status,
// headers and body of a reply.
package com.bytedance.services.apm.api;

import java.util.Map;

public class HttpResponse {
    public final int statusCode;
    public final Map<String, String> headers;
    public final byte[] body;

    public HttpResponse(int statusCode, Map<String, String> headers, byte[] body) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
    }
}
