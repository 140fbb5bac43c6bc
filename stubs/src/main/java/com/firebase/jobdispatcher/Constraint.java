// Replacement for Firebase JobDispatcher's Constraint (com.firebase.jobdispatcher): that library is not served, and
// it needed Play services to run jobs. This replacement hands jobs on to Android's own JobScheduler.
package com.firebase.jobdispatcher;

public final class Constraint {

    public static final int ON_UNMETERED_NETWORK = 1;
    public static final int ON_ANY_NETWORK = 2;

    private Constraint() {
    }
}
