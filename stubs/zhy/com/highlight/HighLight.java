// Stand-in for the HighLight guide-overlay library (zhy.com.highlight), which no registry serves:
// only the members the app calls. It dims the anchor, leaves a hole over each target view and
// puts the guide layout where the position callback says.
package zhy.com.highlight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import zhy.com.highlight.interfaces.HighLightInterface;
import zhy.com.highlight.position.OnBaseCallback;
import zhy.com.highlight.shape.RectLightShape;

public class HighLight {
    public static class MarginInfo {
        public float topMargin, leftMargin;
    }

    private static class Item {
        int viewId, decorLayoutId;
        OnBaseCallback pos;
        RectLightShape shape;
        RectF rect = new RectF();
    }

    private final Context context;
    private ViewGroup anchor;
    private boolean autoRemove = true, intercept = true, next;
    private HighLightInterface.OnClickCallback clickCallback;
    private final List<Item> items = new ArrayList<>();
    private int current;
    private FrameLayout overlay;

    /**
     * Leaves the anchor unset, unlike the HighLight library, which defaults it to the activity's
     * content view; so anchor() must be called before setOnLayoutCallback() or show(), or they
     * throw.
     */
    public HighLight(Context context) {
        this.context = context;
    }

    public HighLight anchor(View anchor) {
        this.anchor = (ViewGroup) anchor;
        return this;
    }

    public HighLight autoRemove(boolean autoRemove) {
        this.autoRemove = autoRemove;
        return this;
    }

    public HighLight intercept(boolean intercept) {
        this.intercept = intercept;
        return this;
    }

    // Shows one highlight at a time; next() moves on and removes the overlay after the last.
    public HighLight enableNext() {
        next = true;
        return this;
    }

    public HighLight setClickCallback(HighLightInterface.OnClickCallback callback) {
        clickCallback = callback;
        return this;
    }

    // Called once the anchor has been laid out, so target positions can be measured.
    public HighLight setOnLayoutCallback(final HighLightInterface.OnLayoutCallback callback) {
        anchor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                anchor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                callback.onLayouted();
            }
        });
        return this;
    }

    public HighLight addHighLight(int viewId, int decorLayoutId, OnBaseCallback pos, RectLightShape shape) {
        Item item = new Item();
        item.viewId = viewId;
        item.decorLayoutId = decorLayoutId;
        item.pos = pos;
        item.shape = shape;
        items.add(item);
        return this;
    }

    public HighLight show() {
        if (overlay == null) {
            overlay = new FrameLayout(context) {
                @Override
                protected void dispatchDraw(Canvas canvas) {
                    int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
                    canvas.drawColor(0xB0000000);
                    for (int i = 0; i < items.size(); i++) {
                        if (!next || i == current) items.get(i).shape.draw(canvas, items.get(i).rect);
                    }
                    canvas.restoreToCount(layer);
                    super.dispatchDraw(canvas);
                }
            };
            overlay.setWillNotDraw(false);
            overlay.setClickable(intercept);
            overlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickCallback != null) clickCallback.onClick();
                    if (autoRemove) remove();
                }
            });
            anchor.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        overlay.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            if (!next || i == current) addDecor(items.get(i));
        }
        overlay.invalidate();
        return this;
    }

    public HighLight next() {
        current++;
        if (current >= items.size()) {
            remove();
        } else {
            show();
        }
        return this;
    }

    public void remove() {
        if (overlay != null) {
            anchor.removeView(overlay);
            overlay = null;
        }
    }

    private void addDecor(Item item) {
        View target = anchor.findViewById(item.viewId);
        if (target == null) return;
        int[] a = new int[2], t = new int[2];
        anchor.getLocationInWindow(a);
        target.getLocationInWindow(t);
        item.rect.set(t[0] - a[0], t[1] - a[1], t[0] - a[0] + target.getWidth(), t[1] - a[1] + target.getHeight());
        MarginInfo margin = new MarginInfo();
        item.pos.getPosition(anchor.getWidth() - item.rect.right, anchor.getHeight() - item.rect.bottom, item.rect, margin);
        View decor = LayoutInflater.from(context).inflate(item.decorLayoutId, overlay, false);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = (int) margin.leftMargin;
        lp.topMargin = (int) margin.topMargin;
        overlay.addView(decor, lp);
    }
}
