/*
 * Sends an ApiRequest over HTTPS and returns the parsed ApiResponse, turning I/O failures into
 * ApiException codes. The ClientConfig supplies the timeouts. An SSLSocketFactory given through
 * setSocketFactory replaces the platform default for later calls. Each execute opens its own
 * connection, sends the request's params as headers and disconnects afterwards.
 */
package com.torvibex.component.network;

import com.torvibex.component.activation.ClientConfig;

import java.io.IOException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class ApiClient {

  private ClientConfig config;
  private SSLSocketFactory socketFactory;


  public ApiClient(ClientConfig config) {
    this.config = config;
  }


  /**
   * Every param becomes an HTTP request header, not a query or body field; identity encoding is
   * set last, so it replaces any param of the same name.
   */
  private void applyHeaders(ApiRequest request, URLConnection conn) {
    Map<String, String> params = request.getParams();
    if (params != null) {
      for (Map.Entry<String, String> e : params.entrySet()) {
        conn.setRequestProperty(e.getKey(), e.getValue());
      }
    }
    conn.setRequestProperty("Accept-Encoding", "identity");
  }



  public ApiResponse execute(ApiRequest request) throws ApiException {

    URL url = request.getUrl();

    HttpsURLConnection conn = null;
    try {
      conn = (HttpsURLConnection) url.openConnection();
      conn.setRequestMethod(request.getMethod().name());
      conn.setSSLSocketFactory(socketFactory != null ? socketFactory : (SSLSocketFactory) SSLSocketFactory.getDefault());

      applyHeaders(request, conn);
      conn.setConnectTimeout(config.getConnectTimeout());
      conn.setReadTimeout(config.getReadTimeout());

      // parse opens the connection, so the method, socket factory, headers and timeouts must all
      // be set before it; an ApiException it throws passes through uncaught.
      return ApiResponse.parse(conn);

    } catch (ProtocolException e) {
      // ProtocolException is a subclass of IOException, so this catch must stay above the
      // IOException one.
      throw new ApiException(ErrorCode.PROTOCOL_ERROR, e);

    } catch (IOException e) {
      throw new ApiException(ErrorCode.HTTP_DATA_ERROR, e);

    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }

  }


  public ApiClient setSocketFactory(SSLSocketFactory factory) {
    socketFactory = factory;
    return this;
  }



}
