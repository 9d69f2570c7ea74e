package com.norvitra.billing;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * WorkManager job that drains the outbox in the background for the signed-in
 * business.
 */
public final class OutboxWorker extends Worker {

    public OutboxWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        // Signed out there is nothing to drain, so this returns success rather than retry and the
        // job is not rescheduled.
        if (!Session.signedIn(ctx)) return Result.success();
        long oid = Shop.oid(Session.org(ctx));
        // An incomplete drain asks the scheduler to run the job again.
        return Outbox.drain(ctx, oid) ? Result.success() : Result.retry();
    }
}
