/*
 * A Binder interface with a hand-written Stub. asInterface turns an IBinder into a
 * ZalriDexInterface, returning the in-process implementation when one exists and otherwise
 * wrapping the binder in a Proxy whose only job is to hand that binder back.
 */
package app.zalridex;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * AIDL 介面定義
 */
public interface ZalriDexInterface extends IInterface {

    // === AIDL Stub ===

    abstract class Stub extends Binder implements ZalriDexInterface {

        /**
         * 從 IBinder 獲取 ZalriDexInterface 實例
         *
         * @param binder IBinder 对象
         * @return ZalriDexInterface 實例
         */
        public static ZalriDexInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }

            // This looks up a local implementation registered under the fixed descriptor string.
            // For a binder that lives in another process, queryLocalInterface returns null.
            IInterface iInterface = binder.queryLocalInterface("com.bun.lib.ZalriDexInterface");

            if (iInterface != null && (iInterface instanceof ZalriDexInterface)) {
                return (ZalriDexInterface) iInterface;
            }

            // A remote binder, or a local one of another type, gets a new Proxy on every call.
            // Proxy declares no transaction methods, so it only carries the IBinder.
            return new Proxy(binder);
        }

        // === AIDL Proxy ===

        public static class Proxy implements ZalriDexInterface {

            public IBinder binder;

            /**
             * 構造方法
             *
             * @param binder 遠程服務的 IBinder
             */
            public Proxy(IBinder binder) {
                this.binder = binder;
            }

            /**
             * 返回底層的 IBinder 對象
             *
             * @return IBinder 對象
             */
            @Override
            public IBinder asBinder() {
                return binder;
            }
        }
    }

}
