/*
 * Holds the outcome of one activation request: a status plus the optional reply, credentials,
 * parsed serials and cached serials. Instances are made only through Builder, and no field changes
 * after build. Results of pre-send failures carry only a status, and every other field is null.
 */
package com.torvibex.component.activation.model;

import com.torvibex.component.network.ApiResponse;
import com.torvibex.component.network.ErrorCode;

import java.util.List;

public class ActivationResult {
	private ErrorCode status;
	private ApiResponse response;
	private Credentials credentials;
	private List<ActivatedSerial> serials;
	private List<ActivatedSerial> cachedSerials;

	private ActivationResult(ErrorCode status, ApiResponse response, Credentials credentials, List<ActivatedSerial> serials, List<ActivatedSerial> cachedSerials) {
		this.status = status;
		this.response = response;
		this.credentials = credentials;
		this.serials = serials;
		this.cachedSerials = cachedSerials;
	}


	public static class Builder {
		private ErrorCode status;
		private ApiResponse response;
		private Credentials credentials;
		private List<ActivatedSerial> serials;
		private List<ActivatedSerial> cachedSerials;

		public Builder() {}

		public Builder setCredentials(Credentials credentials) {
			this.credentials = credentials;
			return this;
		}

		public Builder setResponse(ApiResponse response) {
			this.response = response;
			return this;
		}

		public Builder setStatus(ErrorCode status) {
			this.status = status;
			return this;
		}

		public Builder setSerials(List<ActivatedSerial> serials) {
			this.serials = serials;
			return this;
		}

		/**
		 * Status is the one mandatory value; build throws NullPointerException without it, and any
		 * other field may stay null.
		 */
		public ActivationResult build() {
			if (this.status == null)
				throw new NullPointerException("Cant create IvsActivatedCustomerSerials with status == null");
			return new ActivationResult(this.status, this.response,  this.credentials, this.serials, this.cachedSerials);
		}

		public Builder setCachedSerials(List<ActivatedSerial> cache) {
			this.cachedSerials = cache;
			return this;
		}
	}

	public ErrorCode getStatus() {
		return status;
	}

	public ApiResponse getResponse() {
		return response;
	}

	public Credentials getCredentials() {
		return credentials;
	}

	public List<ActivatedSerial> getSerials() {
		return serials;
	}
}
