// Stand-in for the HighLight library's rectangular light shape (zhy.com.highlight), not served by
// any registry: clears the target's rectangle, grown by dx and dy, out of the dimmed layer.
package zhy.com.highlight.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

public class RectLightShape {
    private final float dx, dy;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // blurRadius is accepted for the callers' signature; the hole has a sharp edge.
    public RectLightShape(float dx, float dy, float blurRadius) {
        this.dx = dx;
        this.dy = dy;
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public void draw(Canvas canvas, RectF rect) {
        canvas.drawRect(rect.left - dx, rect.top - dy, rect.right + dx, rect.bottom + dy, paint);
    }
}
