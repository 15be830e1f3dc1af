// Stand-in for the HighLight library's callback interfaces (zhy.com.highlight), not served by any
// registry: only the ones the app implements.
package zhy.com.highlight.interfaces;

public interface HighLightInterface {
    interface OnClickCallback {
        void onClick();
    }

    interface OnLayoutCallback {
        void onLayouted();
    }
}
