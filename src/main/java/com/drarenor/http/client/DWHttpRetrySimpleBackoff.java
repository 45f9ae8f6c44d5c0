/*
 * Computes a retry delay: firstBackoff on the first execution, then firstBackoff times factor
 * raised to the execution count, capped at maxBackoff and never negative.
 */
package com.drarenor.http.client;

public class DWHttpRetrySimpleBackoff implements DWHttpRetryBackoff {

	private long firstBackoff = 5000L;			// first retry backoff, default is 5 seconds.
	private long maxBackoff = 120000L;			// max retry backoff, default is 2 minutes.
	private float factor = 1;
	
	public DWHttpRetrySimpleBackoff() {}
	
	public DWHttpRetrySimpleBackoff(long firstBackoff, long maxBackoff, int factor) {
		this.firstBackoff = firstBackoff;
		this.maxBackoff = maxBackoff;
		this.factor = factor;
	}
	
	@Override
	public long calculate(int executionCount, long previousBackoff) {
		long backoff = 0;
		if (executionCount == 1) {
			backoff = this.firstBackoff;
		} else {
			// With firstBackoff 5000 and factor 2, count 3 gives 5000 * 8 = 40000.
			backoff = this.firstBackoff * (long) Math.pow(this.factor, executionCount);
		}
		
		if(backoff > this.maxBackoff) {
			backoff = this.maxBackoff;
		}
		
		if (backoff < 0) {
			return 0;
		} else {
			return backoff;
		}
		
	}

}
