// Replacement for Firebase JobDispatcher's FirebaseJobDispatcher (com.firebase.jobdispatcher): that library is not served, and
// it needed Play services to run jobs. This replacement hands jobs on to Android's own JobScheduler.
// A job's id in the JobScheduler is its tag's hash, so a job with the same tag replaces the pending one
// (or, without replaceCurrent, leaves it in place). The execution window becomes the minimum latency
// and the deadline; the network constraint becomes the required network type.
package com.firebase.jobdispatcher;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.PersistableBundle;

public class FirebaseJobDispatcher {

    static final String KEY_TAG = "com.firebase.jobdispatcher.tag";

    private final GooglePlayDriver driver;

    public static class ScheduleFailedException extends RuntimeException {
        public ScheduleFailedException(String message) {
            super(message);
        }
    }

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public void cancelAll() {
        driver.scheduler.cancelAll();
    }

    public void mustSchedule(Job job) {
        int id = job.tag.hashCode();
        if (!job.replaceCurrent && driver.scheduler.getPendingJob(id) != null) {
            return;
        }
        JobInfo.Builder builder = new JobInfo.Builder(id, new ComponentName(driver.context, job.service))
                .setExtras(toPersistable(job))
                .setPersisted(job.lifetime == Lifetime.FOREVER);
        if (job.trigger instanceof JobTrigger.ExecutionWindowTrigger) {
            JobTrigger.ExecutionWindowTrigger window = (JobTrigger.ExecutionWindowTrigger) job.trigger;
            builder.setMinimumLatency(window.getWindowStart() * 1000L)
                    .setOverrideDeadline(window.getWindowEnd() * 1000L);
        }
        for (int constraint : job.constraints) {
            if (constraint == Constraint.ON_ANY_NETWORK) {
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            } else if (constraint == Constraint.ON_UNMETERED_NETWORK) {
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
            }
        }
        if (driver.scheduler.schedule(builder.build()) != JobScheduler.RESULT_SUCCESS) {
            throw new ScheduleFailedException("JobScheduler refused job " + job.tag);
        }
    }

    private static PersistableBundle toPersistable(Job job) {
        PersistableBundle out = new PersistableBundle();
        out.putString(KEY_TAG, job.tag);
        Bundle extras = job.extras;
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof String) {
                    out.putString(key, (String) value);
                } else if (value instanceof Integer) {
                    out.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    out.putLong(key, (Long) value);
                } else if (value instanceof Double) {
                    out.putDouble(key, (Double) value);
                } else if (value instanceof Boolean) {
                    out.putBoolean(key, (Boolean) value);
                } else if (value != null) {
                    throw new IllegalArgumentException("Job extra " + key + " has an unsupported type");
                }
            }
        }
        return out;
    }
}
