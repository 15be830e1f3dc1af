// Stand-in for the ApmInsight SDK's multipart uploader interface (not served by a public registry).
package multipart;

import com.bytedance.services.apm.api.HttpResponse;

import java.io.File;
import java.util.Map;

public interface MultipartSink {
    void addTextPart(String key, String value);

    void addFilePart(String key, File file, String filename, Map headers);

    void addJsonPart(String key, String value, String common, String contentType, Map headers);

    void addFilePartWithType(String key, File file, String fileName, String contentType, Map headers);

    HttpResponse execute();
}
