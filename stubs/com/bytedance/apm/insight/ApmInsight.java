// Stand-in for ByteDance ApmInsight (not served by a public registry): only the type is used here.
package com.bytedance.apm.insight;

public class ApmInsight {
}
