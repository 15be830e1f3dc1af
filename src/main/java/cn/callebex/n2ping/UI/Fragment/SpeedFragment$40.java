package cn.callebex.n2ping.UI.Fragment;

import java.io.File;

import org.xutils.common.Callback;

/**
 * File download callback that ignores every event; on success it only reads the file's absolute
 * path and drops the result.
 */
class SpeedFragment$40 implements Callback.ProgressCallback<File> {
    final SpeedFragment fragment;

    SpeedFragment$40(SpeedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCancelled(Callback.CancelledException exception) {
    }

    @Override
    public void onError(Throwable throwable, boolean isOnCallback) {
    }

    @Override
    public void onSuccess(File file) {
        file.getAbsolutePath();
    }

    @Override
    public void onFinished() {
    }

    @Override
    public void onLoading(long total, long current, boolean isDownloading) {
    }

    @Override
    public void onStarted() {
    }

    @Override
    public void onWaiting() {
    }
}
