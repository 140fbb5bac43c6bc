// Replacement for Firebase JobDispatcher's GooglePlayDriver (com.firebase.jobdispatcher): that library is not served, and
// it needed Play services to run jobs. This replacement hands jobs on to Android's own JobScheduler.
package com.firebase.jobdispatcher;

import android.app.job.JobScheduler;
import android.content.Context;

public class GooglePlayDriver {

    final Context context;
    final JobScheduler scheduler;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
        this.scheduler = (JobScheduler) this.context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }
}
