// Stand-in for firebase-jobdispatcher's Job and Job.Builder.
package com.firebase.jobdispatcher;

public final class Job implements JobParameters {
    final Class<? extends JobService> serviceClass;
    final String tag;
    final boolean recurring;
    final boolean replaceCurrent;
    final JobTrigger trigger;

    private Job(Builder b) {
        serviceClass = b.serviceClass;
        tag = b.tag;
        recurring = b.recurring;
        replaceCurrent = b.replaceCurrent;
        trigger = b.trigger;
    }

    @Override public String getService() { return serviceClass.getName(); }

    @Override public String getTag() { return tag; }

    @Override public boolean isRecurring() { return recurring; }

    public static final class Builder {
        private Class<? extends JobService> serviceClass;
        private String tag;
        private boolean recurring;
        private boolean replaceCurrent;
        private JobTrigger trigger = Trigger.executionWindow(0, 30);

        Builder() {
        }

        public Builder setService(Class<? extends JobService> serviceClass) { this.serviceClass = serviceClass; return this; }

        public Builder setTag(String tag) { this.tag = tag; return this; }

        public Builder setRecurring(boolean recurring) { this.recurring = recurring; return this; }

        /** Lifetime.UNTIL_NEXT_BOOT or FOREVER; both last the process here. */
        public Builder setLifetime(int lifetime) { return this; }

        public Builder setTrigger(JobTrigger trigger) { this.trigger = trigger; return this; }

        public Builder setReplaceCurrent(boolean replaceCurrent) { this.replaceCurrent = replaceCurrent; return this; }

        /**
         * The strategy is dropped, so a job rescheduled through jobFinished is simply scheduled
         * again with no backoff; the library backs off by the strategy's policy.
         */
        public Builder setRetryStrategy(RetryStrategy retryStrategy) { return this; }

        public Job build() {
            if (serviceClass == null || tag == null) throw new IllegalStateException("service and tag are required");
            return new Job(this);
        }
    }
}
