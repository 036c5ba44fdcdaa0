/*
 * Sends activation, purchase and delete requests to the server and turns every outcome into an
 * ErrorCode or an ActivationResult instead of throwing. Each public method first checks the
 * credentials and returns PRE_SEND_INVALID_USER_DATA without touching the network when they are
 * invalid. Otherwise a private helper wraps the call in an anonymous Sender that builds a GET,
 * POST or DELETE ApiRequest from the shared ClientConfig. sendRequest is used where only a status
 * matters, while executeRequest also parses the reply body into serials and reads the stored
 * "last-server-response" as a cache. A new ApiClient with the config's SSL socket factory is built
 * for every request.
 */
package com.torvibex.component.activation;

import com.torvibex.component.activation.model.ActivatedSerial;
import com.torvibex.component.activation.model.ActivationResult;
import com.torvibex.component.activation.model.Credentials;
import com.torvibex.component.activation.model.Platform.PlatformType;
import com.torvibex.component.activation.model.PurchaseRecord;
import com.torvibex.component.network.ApiClient;
import com.torvibex.component.network.ApiException;
import com.torvibex.component.network.ApiRequest;
import com.torvibex.component.network.ApiResponse;
import com.torvibex.component.network.ErrorCode;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

public class ActivationClient {
	/**
	 * One request kind; the two runners below supply a fresh ApiClient and map whatever it throws.
	 */
	private interface Sender {
		ApiResponse send(Credentials credentials, ApiClient apiClient) throws ApiException, MalformedURLException;
	}

	private ClientConfig config;

	public ActivationClient(ClientConfig conf) {
		this.config = conf;
	}

	/**
	 * Gives OK when send returns without throwing, the exception's own code for an ApiException,
	 * PRE_SEND_INVALID_SERVER_URL for a malformed URL and HTTP_UNDEFINED for anything else; the
	 * reply body is discarded.
	 */
	private ErrorCode sendRequest(Credentials credentials, Sender sender) {
		ErrorCode status;
		try {
			final ApiClient apiClient = new ApiClient(this.config).setSocketFactory(this.config.getSslSocketFactory());
			sender.send(credentials, apiClient);
			status = ErrorCode.OK;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			status = ErrorCode.PRE_SEND_INVALID_SERVER_URL;
		} catch (ApiException e) {
			status = e.getErrorCode();
		} catch (Exception e) {
			e.printStackTrace();
			status = ErrorCode.HTTP_UNDEFINED;
		}
		return status;
	}

	/**
	 * Keeps, in input order, each serial whose platform types include at least one requested type;
	 * for example, a serial with [IOS, ANDROID] passes for ANDROID but not for WEB. A null list,
	 * or a missing, empty or null-containing type list, throws IllegalArgumentException before any
	 * filtering.
	 */
	public static List<ActivatedSerial> filterByPlatform(List<ActivatedSerial> serials, PlatformType... platformTypes) {
		if (serials == null || platformTypes == null || platformTypes.length == 0) {
			throw new IllegalArgumentException();
		}
		for (PlatformType type : platformTypes) {
			if (type == null) {
				throw new IllegalArgumentException();
			}
		}
		final List<ActivatedSerial> filteredSerials = new ArrayList<>();
		for (ActivatedSerial serial : serials) {
			if (PlatformType.containsAny(serial.getPlatformTypes(), platformTypes)) {
				filteredSerials.add(serial);
			}
		}
		return filteredSerials;
	}

	/**
	 * The result is built in the finally block, so it carries whatever was reached. On a failed
	 * send, serials and cache stay null and only the status, response and credentials are set.
	 */
	private ActivationResult executeRequest(Credentials credentials, Sender sender) {
		ApiResponse response = null;
		List<ActivatedSerial> serials = null;
		List<ActivatedSerial> cache = null;
		ErrorCode status = null;
		ActivationResult result;

		try {
			final ApiClient apiClient = new ApiClient(this.config).setSocketFactory(this.config.getSslSocketFactory());
			response = sender.send(credentials, apiClient);
			// ActivatedSerial.parse returns an empty list on a bad body instead of throwing, so a
			// reply that cannot be parsed still ends with status OK.
			serials = ActivatedSerial.parse(response.getBody());
			// The cache is read only after a successful reply. On any failure it stays null in the
			// result.
			cache = ActivatedSerial.parse(config.getString("last-server-response"));
			status = ErrorCode.OK;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			status = ErrorCode.PRE_SEND_INVALID_SERVER_URL;
		} catch (ApiException e) {
			status = e.getErrorCode();
			// a refused reply is kept, so its message can be shown
			response = e.getResponse();
		} catch (Exception e) {
			e.printStackTrace();
			status = ErrorCode.HTTP_UNDEFINED;
		} finally {
			result = new ActivationResult.Builder()
					.setStatus(status)
					.setResponse(response)
					.setCredentials(credentials)
					.setCachedSerials(cache)
					.setSerials(serials)
					.build();
		}
		return result;
	}

	private ErrorCode sendPurchase(Credentials credentials, final PurchaseRecord purchase) {
		return sendRequest(credentials, new Sender() {
			public ApiResponse send(Credentials credentials, ApiClient apiClient)
					throws ApiException,MalformedURLException {
				// The purchase is captured from the enclosing final parameter and sent as the POST
				// body.
				final ApiRequest request = ApiRequest.createPostRequest(config, credentials, purchase);
				return apiClient.execute(request);
			}
		});
	}

	private ErrorCode sendDelete(final Credentials credentials) {
		return sendRequest(credentials, new Sender() {
			public ApiResponse send(Credentials credentials, ApiClient apiClient)
					throws ApiException,MalformedURLException {
				final ApiRequest request = ApiRequest.createDeleteRequest(config, credentials);
				return apiClient.execute(request);
			}
		});
	}

	private ActivationResult requestActivation(final Credentials credentials) {
		return executeRequest(credentials, new Sender() {
			public ApiResponse send(Credentials credentials, ApiClient apiClient)
					throws ApiException,MalformedURLException {
				final ApiRequest request = ApiRequest.createGetRequest(config, credentials);
				return apiClient.execute(request);
			}
		});
	}

	/**
	 * load always builds an object even when nothing was stored, so only validity needs checking.
	 * Empty stored values give PRE_SEND_INVALID_USER_DATA.
	 */
	public ActivationResult activateSaved() {
		final Credentials credentials = Credentials.load(this.config);
		if (credentials.isInvalid()) {
			return new ActivationResult.Builder().setStatus(ErrorCode.PRE_SEND_INVALID_USER_DATA).build();
		}

		return requestActivation(credentials);
	}

	public ActivationResult activate(Credentials credentials) {
		if (credentials == null || credentials.isInvalid()) {
			return new ActivationResult.Builder().setStatus(ErrorCode.PRE_SEND_INVALID_USER_DATA).build();
		}

		return this.requestActivation(credentials);
	}

	/**
	 * Unlike activate, this expects non-null credentials.
	 */
	public ErrorCode activatePurchase(final Credentials credentials, final PurchaseRecord purchase) {
		if (credentials.isInvalid()) return ErrorCode.PRE_SEND_INVALID_USER_DATA;
		return sendPurchase(credentials, purchase);
	}

	public ErrorCode delete(final Credentials credentials) {
		if (credentials.isInvalid()) return ErrorCode.PRE_SEND_INVALID_USER_DATA;
		return sendDelete(credentials);
	}
}
