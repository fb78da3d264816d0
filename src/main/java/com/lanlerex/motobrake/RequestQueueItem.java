/*
 * Pairs a request string, fixed at construction, with a response that stays null until setResponse
 * fills it; toString prints both, null included.
 */
package com.lanlerex.motobrake;

/**
 * One command written to the device, waiting for the reply line that is paired with it.
 */
public class RequestQueueItem {
	private final String request;
	private String response;

	public RequestQueueItem(String request) {
		this.request = request;
	}

	public String getRequest() {
		return request;
	}

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}

	@Override
	public String toString() {
		return "Request: " + request + " Response: " + response;
	}
}
