// Stand-in for ByteDance ttnet's retrofit2.mime.TypedFile (not served by a public registry): a file
// part with its MIME type.
package com.bytedance.retrofit2.mime;

import java.io.File;

public class TypedFile implements TypedOutput {
    public final String mimeType;
    public final File file;

    public TypedFile(String mimeType, File file) {
        this.mimeType = mimeType;
        this.file = file;
    }
}
