/*
 * Arranges for the AppBrain background service to run after a delay, through AlarmManager before
 * Android N or when the "forcealm" flag equals 1, and through JobScheduler otherwise. Both paths
 * cancel whatever they scheduled before, so at most one pending run is kept, and a negative delay
 * only cancels. checkScheduled re-arms a run at once when none is pending. On the JobScheduler
 * path, a failed attempt is retried without persistence, then with a clamped delay.
 */
package com.appbrain.core;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;

import app.support.AgentInfo;
import app.support.AppContext;
import app.support.DebugLog;
import app.support.PackageHelper;

import com.appbrain.AppBrainJobService;
import com.appbrain.AppBrainService;

import java.util.Iterator;

public final class AdJobScheduler {

    /**
     * Used when JobIdConfig gives null or 0, so every job this class schedules shares one id
     * unless configured.
     */
    private static final int JOB_ID = 1205629301;

    /**
     * Builds and submits one JobInfo and returns the failure instead of throwing, so that
     * scheduleJob can try other settings in turn; null means the job was accepted.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static Exception tryScheduleJob(JobScheduler jobScheduler, long delayMs, boolean persisted) {
        ComponentName componentName;
        Context context = AgentInfo.getContext();
        try {
            Integer configuredId = JobIdConfig.getInstance().getJobId();
            int jobId = (configuredId == null || configuredId.intValue() == 0) ? JOB_ID : configuredId.intValue();
            componentName = new ComponentName(context, AppBrainJobService.class);
            JobInfo.Builder builder = new JobInfo.Builder(jobId, componentName);
            builder.setPersisted(persisted);
            builder.setMinimumLatency(delayMs);
            // The deadline gives the system 10% of the delay plus one second of slack; for a delay
            // of 60000 ms the job must run by 67000 ms.
            builder.setOverrideDeadline((long) ((delayMs * 1.1d) + 1000));
            int schedule = jobScheduler.schedule(builder.build());
            // Any result other than RESULT_SUCCESS becomes an exception so that both
            // failure kinds take the same retry path.
            if (schedule != JobScheduler.RESULT_SUCCESS) {
                throw new IllegalStateException("JobScheduler failed: " + schedule);
            }
            return null;
        } catch (Exception e) {
            e.getMessage();
            return e;
        }
    }

    /**
     * Runs checkScheduled through AppContext's executor rather than directly on the caller's
     * stack.
     */
    static void scheduleCheck() {
        AppContext.getInstance().execute(new Runnable() {
            @Override
            public final void run() {
                AdJobScheduler.checkScheduled();
            }
        });
    }

    /**
     * Replaces any pending run with one due after delayMs; a negative delay leaves nothing
     * scheduled.
     */
    public static void schedule(long delayMs) {
        if (shouldUseAlarm()) {
            scheduleAlarm(delayMs);
            return;
        }
        scheduleJob(delayMs);
    }

    /**
     * The PendingIntent is built with request code 0 and flags 0, so it matches only an alarm
     * registered with the same intent and those values; failures are logged, not thrown.
     */
    public static void cancelIntent(Intent intent) {
        try {
            PendingIntent service = PendingIntent.getService(AgentInfo.getContext(), 0, intent, 0);
            ((AlarmManager) AgentInfo.getContext().getSystemService("alarm")).cancel(service);
        } catch (Exception e) {
            DebugLog.log("Exception cancelling intent " + intent + " " + e);
        }
    }

    /**
     * On the alarm path an alarm is always reset with zero delay; on the job path a zero-delay job
     * is added only when no pending job targets AppBrainJobService.
     */
    static void checkScheduled() {
        if (shouldUseAlarm()) {
            scheduleAlarm(0L);
            return;
        }
        boolean scheduled = false;
        // Jobs are matched by service class, not by id, so a job with a configured id counts as
        // well.
        Iterator<JobInfo> it = ((JobScheduler) AgentInfo.getContext().getSystemService("jobscheduler")).getAllPendingJobs().iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            } else if (TextUtils.equals(it.next().getService().getClassName(), AppBrainJobService.class.getName())) {
                scheduled = true;
                break;
            }
        }
        if (scheduled) {
            return;
        }
        scheduleJob(0L);
    }

    private static void scheduleAlarm(long delayMs) {
        Context context = AgentInfo.getContext();
        // Request code 0 and flags 0 make this the same PendingIntent each time, which lets the
        // cancel below remove the previous alarm.
        PendingIntent service = PendingIntent.getService(context, 0, new Intent(context, AppBrainService.class), 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService("alarm");
        alarmManager.cancel(service);
        // A negative delay only cancels. ELAPSED_REALTIME matches the
        // elapsedRealtime base.
        if (delayMs >= 0) {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delayMs, service);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void scheduleJob(long delayMs) {
        Context context = AgentInfo.getContext();
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService("jobscheduler");
        // Clears every pending job for this service, whatever its id, before scheduling a new one.
        for (JobInfo jobInfo : jobScheduler.getAllPendingJobs()) {
            if (TextUtils.equals(jobInfo.getService().getClassName(), AppBrainJobService.class.getName())) {
                jobScheduler.cancel(jobInfo.getId());
            }
        }
        if (delayMs < 0) {
            return;
        }
        // Survives reboot only with RECEIVE_BOOT_COMPLETED.
        boolean persisted = PackageHelper.getPackageManager().checkPermission("android.permission.RECEIVE_BOOT_COMPLETED", context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        Exception error = tryScheduleJob(jobScheduler, delayMs, persisted);
        if (error == null) {
            return;
        }
        // A persisted job that failed is tried once more without persistence before the delay is
        // changed.
        if (persisted) {
            error = tryScheduleJob(jobScheduler, delayMs, false);
            if (error == null) {
                return;
            }
        }
        // Only a zero delay or one above a week gets another attempt: 0 becomes 1 ms and, for
        // example, ten days becomes seven; any delay between these keeps the first error.
        if (delayMs == 0 || delayMs > DateUtils.WEEK_IN_MILLIS) {
            long adjustedDelay = delayMs != 0 ? DateUtils.WEEK_IN_MILLIS : 1L;
            error = tryScheduleJob(jobScheduler, adjustedDelay, persisted);
            if (error == null) {
                DebugLog.log("Scheduling job succeeded, but interval had to be changed to ".concat(String.valueOf(adjustedDelay)));
                return;
            } else if (persisted) {
                error = tryScheduleJob(jobScheduler, adjustedDelay, false);
                if (error == null) {
                    DebugLog.log("Scheduling job succeeded, but interval had to be changed to ".concat(String.valueOf(adjustedDelay)));
                    return;
                }
            }
        }
        // Reached only when every attempt failed; the last error is the one logged.
        DebugLog.logError("scheduleJob", error);
    }

    private static boolean shouldUseAlarm() {
        // Below API 24 the alarm path is always used, whatever the flag says.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return true;
        }
        FeatureFlags featureFlags = FeatureFlags.FeatureFlagsHolder.instance;
        return FeatureFlags.getInt("forcealm", 0) == 1;
    }
}
