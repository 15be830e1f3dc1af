/*
 * Runs submitted tasks one at a time on a single background thread shared through instance, so
 * they run in the order they were submitted.
 */
package executor;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One background thread for small app tasks.
 */
public class AppExecutors implements Executor {
    public static final AppExecutors instance = new AppExecutors();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Override
    public void execute(Runnable command) {
        worker.execute(command);
    }
}
