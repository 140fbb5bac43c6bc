// Replacement for Firebase JobDispatcher's Lifetime (com.firebase.jobdispatcher): that library is not served, and
// it needed Play services to run jobs. This replacement hands jobs on to Android's own JobScheduler.
package com.firebase.jobdispatcher;

public final class Lifetime {

    /** Dropped at reboot (a JobScheduler job that is not persisted). */
    public static final int UNTIL_NEXT_BOOT = 1;
    /** Kept across reboots (a persisted JobScheduler job). */
    public static final int FOREVER = 2;

    private Lifetime() {
    }
}
