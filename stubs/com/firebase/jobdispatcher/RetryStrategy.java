// Stand-in for firebase-jobdispatcher's RetryStrategy (a retried job here simply runs again in its window).
package com.firebase.jobdispatcher;

public final class RetryStrategy {
    public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy();

    private RetryStrategy() {
    }
}
