// Replacement for Firebase JobDispatcher's Job (com.firebase.jobdispatcher): that library is not served, and
// it needed Play services to run jobs. This replacement hands jobs on to Android's own JobScheduler.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public final class Job {

    final Class<? extends JobService> service;
    final String tag;
    final int lifetime;
    final int[] constraints;
    final boolean replaceCurrent;
    final Bundle extras;
    final JobTrigger trigger;

    private Job(Builder builder) {
        service = builder.service;
        tag = builder.tag;
        lifetime = builder.lifetime;
        constraints = builder.constraints;
        replaceCurrent = builder.replaceCurrent;
        extras = builder.extras;
        trigger = builder.trigger;
    }

    public String getTag() {
        return tag;
    }

    public static final class Builder {
        private Class<? extends JobService> service;
        private String tag;
        private int lifetime = Lifetime.UNTIL_NEXT_BOOT;
        private int[] constraints = new int[0];
        private boolean replaceCurrent;
        private Bundle extras;
        /**
         * Null unless set, unlike the library's builder, which starts with Trigger.NOW.
         */
        private JobTrigger trigger;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setLifetime(int lifetime) {
            this.lifetime = lifetime;
            return this;
        }

        public Builder setConstraints(int... constraints) {
            this.constraints = constraints;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            this.replaceCurrent = replaceCurrent;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Builder setTrigger(JobTrigger trigger) {
            this.trigger = trigger;
            return this;
        }

        /**
         * Only a missing service or tag is checked here, with IllegalStateException; the library
         * validates every field and throws ValidationException.
         */
        public Job build() {
            if (service == null || tag == null) {
                throw new IllegalStateException("A job needs a service and a tag");
            }
            return new Job(this);
        }
    }
}
