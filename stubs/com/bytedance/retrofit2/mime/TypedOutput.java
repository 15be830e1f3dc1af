// Stand-in for ByteDance ttnet's retrofit2.mime.TypedOutput (not served by a public registry): marks
// a request body part.
package com.bytedance.retrofit2.mime;

public interface TypedOutput {
}
