// Stand-in for the HighLight library's position callback (zhy.com.highlight), not served by any
// registry: sets where a guide layout goes, given the target's rectangle in the anchor.
package zhy.com.highlight.position;

import android.graphics.RectF;

import zhy.com.highlight.HighLight;

public abstract class OnBaseCallback {
    public abstract void getPosition(float rightMargin, float bottomMargin, RectF rectF, HighLight.MarginInfo marginInfo);
}
