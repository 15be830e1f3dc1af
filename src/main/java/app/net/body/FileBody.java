/*
 * Pairs a TypedFile with a map that MultipartBuilder fills from the headers passed for a file
 * part.
 */
package app.net.body;

import com.bytedance.retrofit2.mime.TypedFile;
import com.bytedance.retrofit2.mime.TypedOutput;

import java.util.Map;

public final class FileBody implements TypedOutput {
    public final TypedFile file;
    public final Map params;

    public FileBody(Map params, TypedFile file) {
        this.params = params;
        this.file = file;
    }
}
