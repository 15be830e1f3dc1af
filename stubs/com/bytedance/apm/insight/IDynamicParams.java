// Stand-in for ByteDance ApmInsight's IDynamicParams (not served by a public registry).
package com.bytedance.apm.insight;

public interface IDynamicParams {
    String getDid();
}
