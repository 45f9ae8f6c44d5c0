/*
 * Template for retry conditions: matching a response first filters by status code and then hands
 * the response to matchCore, while matching an IOException goes straight to matchCore. A null
 * input, or a status code that matchStatusCode rejects, returns null without reaching matchCore.
 */
package com.drarenor.http.client.condition;

import java.io.IOException;

import org.apache.http.HttpResponse;

public abstract class DWAbstractHttpRetryCondition implements DWHttpRetryCondition {

	private boolean checkIdempotence = false;
	@Override
	public boolean checkIdempotence() {
		return this.checkIdempotence;
	}

	public DWHttpRetryConditionMatchResult match(HttpResponse response) throws IOException {
		if (response == null) {
			return null;
		}
		
		if(!this.matchStatusCode(response.getStatusLine().getStatusCode())) {
			return null;
		}
		
		return this.matchCore(response);
	}
	
	public DWHttpRetryConditionMatchResult match(IOException ex) {
		if (ex == null) {
			return null;
		}
		
		return this.matchCore(ex);
	}
	
	protected abstract boolean matchStatusCode(int statusCode);
	
	protected abstract DWHttpRetryConditionMatchResult matchCore(HttpResponse response);
	
	protected abstract DWHttpRetryConditionMatchResult matchCore(IOException ex);
}
