/*
 * Checks RetryStrategy against RetryActuals. It tests which HTTP statuses are retried and that
 * shouldKeepRetrying counts attempts up to the limit. It also tests that shouldKeepRetrying
 * refuses once the retry window since execution start has passed, and that an attempt can time out
 * only while it is running.
 */
package com.lanvenix.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RetryStrategyTest {

	@Test
	public void retriesStopAtTheAttemptLimitOrAfterTheRetryWindow() {
		RetryStrategy strategy = new RetryStrategy();
		strategy.setMaxNumberOfAttempts(3);
		strategy.setHttpStatusCodesToRetry(500, 503);
		assertTrue(strategy.shouldRetryUrlAfterHttpStatus(503));
		assertFalse(strategy.shouldRetryUrlAfterHttpStatus(404));

		RetryActuals actuals = new RetryActuals();
		actuals.executionWillStart();
		assertTrue(strategy.shouldKeepRetrying(actuals));
		// With a limit of 3, two calls allow another try and the third refuses, leaving
		// attemptCount at the limit of 3.
		assertTrue(strategy.shouldKeepRetrying(actuals));
		assertFalse(strategy.shouldKeepRetrying(actuals));
		assertEquals(3, actuals.attemptCount);

		RetryActuals late = new RetryActuals();
		// Backdating the start by one millisecond more than the retry timeout puts this execution
		// just outside the window, so no retry is allowed although no attempt has been counted.
		late.executionStarted = System.currentTimeMillis() - strategy.getRetryTimeout() - 1;
		assertFalse(strategy.shouldKeepRetrying(late));
	}

	@Test
	public void anAttemptTimesOutOnlyWhileItRuns() {
		RetryStrategy strategy = new RetryStrategy();
		strategy.setAttemptTimeout(1000);
		RetryActuals actuals = new RetryActuals();
		actuals.lastAttemptStarted = System.currentTimeMillis() - 1000;
		assertTrue(strategy.hasTimedOut(actuals));
		// After shouldKeepRetrying the attempt no longer counts as running, so hasTimedOut is
		// false though the same 1000 ms have passed.
		strategy.shouldKeepRetrying(actuals);
		assertFalse(strategy.hasTimedOut(actuals));
	}
}
