/*
 * Static helpers that resolve a resource id against a Context. getColorStateList goes through
 * ContextCompat and getDrawable goes through AppCompatResources, which also inflates vector
 * drawables on older platform versions. The abstract class only groups these methods, and the code
 * here never instantiates it.
 */
package app.ui.res;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

/**
 * Android 資源載入工具類
 * 功能: 從 Context 載入 Drawable 和 ColorStateList 資源
 */
public abstract class ResourceUtils {

    /**
     * 載入顏色狀態列表資源
     *
     * @param context Android Context
     * @param resId   資源 ID
     * @return 顏色狀態列表
     */
    public static ColorStateList getColorStateList(Context context, int resId) {
        return ContextCompat.getColorStateList(context, resId);
    }

    /**
     * 載入 Drawable 資源
     *
     * @param context Android Context
     * @param resId   資源 ID
     * @return Drawable 物件
     */
    public static Drawable getDrawable(Context context, int resId) {
        // 使用 AppCompat 的 Drawable 載入管道
        return AppCompatResources.getDrawable(context, resId);
    }
}
