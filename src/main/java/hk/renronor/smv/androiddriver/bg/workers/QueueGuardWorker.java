/*
 * Background work that hands the queue guard's job run to the main thread and reports success at
 * once.
 */
package hk.renronor.smv.androiddriver.bg.workers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import hk.renronor.smv.androiddriver.bg.models.QueueGuard;
import hk.renronor.smv.androiddriver.main.UIApplication;
import hk.renronor.smv.androidlibrary.bg.logger.SMVLogger;

public class QueueGuardWorker extends Worker {
    private final String LogName = getClass().getSimpleName();

    public QueueGuardWorker(
            @NonNull Context context,
            @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        // The post returns before the guard runs, so success means the task was queued, not that
        // it finished. The log line is written only if the application has already created its
        // logger.
        new Handler(Looper.getMainLooper()).post(() -> {
            QueueGuard.getInstance().onJobRun();

            final SMVLogger logger = UIApplication.getSMVLogger();
            if (logger != null) {
                logger.i(LogName, "QueueGuardWorker | Do Work");
            }
        });

        return Result.success();
    }
}
