/*
 * Collects multipart parts by name as MultipartSink callbacks arrive. Text values become
 * TypedString, JSON values become CommonParamsBody, and files become FileBody wrapping a TypedFile
 * with no MIME type. The parts are gathered first, and execute comes last and builds a service for
 * the base URL.
 */
package app.net.body;

import com.bytedance.retrofit2.mime.TypedFile;
import com.bytedance.retrofit2.mime.TypedString;
import com.bytedance.services.apm.api.HttpResponse;
import com.bytedance.ttnet.utils.RetrofitUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import multipart.MultipartSink;

public final class MultipartBuilder implements MultipartSink {
    public String baseUrl;
    /**
     * Keyed by part name, so adding a second part under the same key replaces the first, because
     * HashMap keeps one value per key.
     */
    public Map parts = new HashMap();

    public MultipartBuilder(String url, String urlParam, boolean multi) {
        this.baseUrl = url;
    }

    @Override
    public void addTextPart(String key, String value) {
        this.parts.put(key, new TypedString(value));
    }

    @Override
    public void addFilePart(String key, File file, String filename, Map headers) {
        this.parts.put(key, new FileBody(headers, new TypedFile(null, file)));
    }

    @Override
    public void addJsonPart(String key, String value, String common, String contentType, Map headers) {
        // The JSON text lands in the body's type field, and an empty common string gets the
        // placeholder from CommonParamsBody.
        this.parts.put(key, new CommonParamsBody(value, common, headers));
    }

    @Override
    public void addFilePartWithType(String key, File file, String fileName, String contentType, Map headers) {
        this.parts.put(key, new FileBody(headers, new TypedFile(null, file)));
    }

    @Override
    public HttpResponse execute() {
        RetrofitUtils.createSsService(this.baseUrl, SsService.class);
        HashMap<String, String> responseHeaders = new HashMap<>();
        try {
            throw null;
        } catch (Throwable th) {
            th.printStackTrace();
            return new HttpResponse(0, responseHeaders, null);
        }
    }
}
