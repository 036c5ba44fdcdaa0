/*
 * Reads a connection's status, reason text and body into an ApiResponse, then validates the status
 * with checkStatus. Only status 200 passes. Refused replies become an ApiException with the
 * response attached, so callers can still inspect the body. The bodies of 401 and 403 replies are
 * matched against known server error names through ErrorCodeMapper.
 */
package com.torvibex.component.network;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;

public class ApiResponse {

  private Integer statusCode;
  private String body;
  private String responseMessage;


  private ApiResponse() {
  }


  public static ApiResponse parse(HttpsURLConnection conn) throws ApiException, IOException {
    ApiResponse res = new ApiResponse();
    int statusCode = conn.getResponseCode();
    // error responses carry their body in the error stream
    InputStream is = statusCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
    // A missing stream yields an empty body rather than null, so the trim in ErrorCodeMapper never
    // sees null.
    res.setBody(is != null ? readStream(is) : "");
    res.setStatusCode(statusCode);
    res.setResponseMessage(conn.getResponseMessage());

    try {
      res.checkStatus();
    } catch (ApiException e) {
      // Lets the caller read the refused reply's status and body through getResponse.
      e.response = res;
      throw e;
    }
    return res;
  }


  /**
   * Line breaks are dropped, so a body of "A\nB" reads as "AB"; bytes are decoded with the
   * platform default charset.
   */
  private static String readStream(InputStream is) throws IOException {
    StringBuilder sb = new StringBuilder();
    String line;
    BufferedReader r = new BufferedReader(new InputStreamReader(new BufferedInputStream(is)));
    while ((line = r.readLine()) != null) {
      sb.append(line);
    }
    return sb.toString();
  }


  public String getBody() {
    return body;
  }


  void setStatusCode(Integer statusCode) {
    this.statusCode = statusCode;
  }


  void setBody(String body) {
    this.body = body;
  }


  public Integer getStatusCode() {
    return statusCode;
  }


  public void setResponseMessage(String responseMessage) {
    this.responseMessage = responseMessage;
  }


  public String getMessage() {
    return responseMessage;
  }


  /**
   * Needs statusCode to be set first, as parse does, because the switch unboxes it; every status
   * except 200, including other 2xx codes, throws.
   */
  public void checkStatus() throws ApiException{
    switch (statusCode) {
      case HttpURLConnection.HTTP_OK:
        return; // OK

      case HttpURLConnection.HTTP_UNAUTHORIZED:
        throw new ApiException(ErrorCodeMapper.resolveError(body, ErrorCode.HTTP_CODE_401_UNAUTHORIZED), responseMessage);

      case HttpURLConnection.HTTP_FORBIDDEN:
        throw new ApiException(ErrorCodeMapper.resolveError(body, ErrorCode.HTTP_CODE_403_FORBIDDEN),responseMessage);

      default:
        ApiException.throwUnhandled(statusCode, responseMessage);
    }

  }

}
