// Replacement for Firebase JobDispatcher's JobParameters (com.firebase.jobdispatcher): that library is not served, and
// it needed Play services to run jobs. This replacement hands jobs on to Android's own JobScheduler.
// Wraps the JobScheduler's parameters; the extras come back as the Bundle the job was built with.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public final class JobParameters {

    final android.app.job.JobParameters params;

    JobParameters(android.app.job.JobParameters params) {
        this.params = params;
    }

    public Bundle getExtras() {
        return params.getExtras() == null ? null : new Bundle(params.getExtras());
    }

    public String getTag() {
        return getExtras() == null ? null : getExtras().getString(FirebaseJobDispatcher.KEY_TAG);
    }
}
