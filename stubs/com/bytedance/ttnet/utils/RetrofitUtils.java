// Stand-in for ByteDance ttnet's RetrofitUtils (not served by a public registry): ttnet is not here,
// so a service made from it refuses every call.
package com.bytedance.ttnet.utils;

import java.lang.reflect.Proxy;

public class RetrofitUtils {
    @SuppressWarnings("unchecked")
    public static <T> T createSsService(String baseUrl, Class<T> service) {
        return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class[]{service}, (proxy, method, args) -> {
            throw new UnsupportedOperationException("no ttnet client for " + baseUrl);
        });
    }
}
