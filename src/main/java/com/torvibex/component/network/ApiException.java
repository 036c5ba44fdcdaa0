/*
 * Carries an ErrorCode for a failed API call, built from either a message or a wrapped cause, plus
 * the server reply when ApiResponse.parse attached one.
 */
package com.torvibex.component.network;

public class ApiException extends Throwable {

  final ErrorCode errorCode;

  /** The refused reply, when the server answered (set by ApiResponse.parse). */
  ApiResponse response;

  ApiException(ErrorCode code, String message) {
    super(message);
    this.errorCode = code;
  }


  ApiException(ErrorCode errorCode, Throwable cause) {
    super(cause);
    this.errorCode = errorCode;
  }


  /**
   * Always throws, choosing the code by range: 404 gets the 400–600 code, 302 the redirect code,
   * and 201 or 100 the catch-all code; the message starts with the status and its reason text.
   */
  static void throwUnhandled(int statusCode, String message) throws ApiException {
    message = "Unhandled HTTP response: " + statusCode + " " + message;
    if (statusCode >= 400 && statusCode < 600) {
      throw new ApiException(ErrorCode.HTTP_CODE_from_400_to_600_UNHANDLED_HTTP_OR_SERVER, message);

    } else if (statusCode >= 300 && statusCode < 400) {
      throw new ApiException(ErrorCode.HTTP_CODE_from_300_to_400_UNHANDLED_REDIRECT, message);

    } else {
      throw new ApiException(ErrorCode.HTTP_CODE_all_UNHANDLED_OTHER, message);
    }
  }


  public ErrorCode getErrorCode() {
    return errorCode;
  }


  public ApiResponse getResponse() {
    return response;
  }
}
