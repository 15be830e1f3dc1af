// Stand-in for ByteDance ttnet's retrofit2.mime.TypedString (not served by a public registry): a
// text part.
package com.bytedance.retrofit2.mime;

public class TypedString implements TypedOutput {
    public final String value;

    public TypedString(String value) {
        this.value = value;
    }
}
