/*
 * Builds the method, URL and string parameter map for three calls from a ClientConfig, Credentials
 * and, for POST, a PurchaseRecord. The parameters are layered: baseParams holds device, platform
 * and language, loginParams adds the login, authParams adds the credential-specific secret, and
 * purchaseParams adds the purchase fields. ApiClient sends each map entry as a request header.
 */
package com.torvibex.component.network;

import com.torvibex.component.activation.ClientConfig;
import com.torvibex.component.activation.model.Credentials;
import com.torvibex.component.activation.model.PurchaseRecord;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class ApiRequest {

  private HttpMethod method;
  private URL url;
  private Map<String, String> params;


  public static ApiRequest createGetRequest(ClientConfig config, Credentials credentials)
                                                                      throws MalformedURLException{
    ApiRequest res = new ApiRequest();
    res.params = authParams(config, credentials);
    res.url = buildUrl(config.getServerUrl(), config.getGetPath());
    res.setMethod(HttpMethod.GET);
    return res;
  }


  public static ApiRequest createPostRequest(ClientConfig config, Credentials credentials, PurchaseRecord purchaseRecord)
                                                                       throws MalformedURLException{
    ApiRequest res = new ApiRequest();
    res.params = purchaseParams(config, credentials, purchaseRecord);
    res.url = buildUrl(config.getServerUrl(), config.getPostPath());
    res.setMethod(HttpMethod.POST);
    return res;
  }


  /**
   * Carries the same parameters as the GET request; only the configured path and the method
   * differ.
   */
  public static ApiRequest createDeleteRequest(ClientConfig config, Credentials credentials)
                                                                        throws MalformedURLException{
    ApiRequest res = new ApiRequest();
    res.params = authParams(config, credentials);
    res.url = buildUrl(config.getServerUrl(), config.getDeletePath());
    res.setMethod(HttpMethod.DELETE);
    return res;
  }


  private static URL buildUrl(String serverUrl, String path) throws MalformedURLException {
    if (serverUrl.endsWith("/")) {
      serverUrl = serverUrl.substring(0, serverUrl.length() - 1);
    }
    if (!path.startsWith("/")) {
      path = "/" + path;
    }
    return new URL(serverUrl + path);
  }


  private static Map<String, String> baseParams(ClientConfig config) {
    Map<String, String> res = new HashMap<>();
    res.put("device-id", config.getDeviceId());
    res.put("platform-id", config.getPlatformId());
    res.put("lang", config.getLang());
    return res;
  }


  /**
   * Email-login configs send the login under loginOrEmail and others under login, so the key the
   * server sees depends on isEmailLogin.
   */
  private static Map<String, String> loginParams(ClientConfig config, String login) {
    Map<String, String> res = baseParams(config);
    if (config.isEmailLogin()) {
      res.put("loginOrEmail", login);
    } else {
      res.put("login", login);
    }
    return res;
  }


  /**
   * Starts from the full auth map, so purchase calls carry the same credentials as GET and DELETE;
   * numeric fields are sent as decimal strings, e.g. time 1500 becomes "1500".
   */
  private static Map<String, String> purchaseParams(ClientConfig config, Credentials credentials, PurchaseRecord purchaseRecord) {
    Map<String, String> res = authParams(config, credentials);
    res.put("orderId", purchaseRecord.orderId);
    res.put("productId", purchaseRecord.productId);
    res.put("purchaseToken", purchaseRecord.token);
    res.put("packageName", purchaseRecord.packageName);
    res.put("purchaseTime", Long.toString(purchaseRecord.time));
    res.put("purchaseState", Long.toString(purchaseRecord.state));
    res.put("ivs-id", Long.toString(purchaseRecord.ivsId));
    return res;
  }


  private static Map<String, String> authParams(ClientConfig config, Credentials credentials) {
    Map<String, String> res = loginParams(config, credentials.getLogin());
    // type 0: password hash, type 1: Facebook token, others: login only
    switch (credentials.getType()) {
      case 0:
        // The password key follows the login style: pwd-hash with email logins, pwd otherwise.
        res.put(config.isEmailLogin() ? "pwd-hash" : "pwd", credentials.getPassHash());
        break;

      case 1:
        res.put("fb-token", credentials.getFbToken());
        break;

      default:
        break;
    }
    return res;
  }


  public HttpMethod getMethod() {
    return method;
  }


  public void setMethod(HttpMethod method) {
    this.method = method;
  }


  public URL getUrl() {
    return url;
  }


  public Map<String, String> getParams() {
    return params;
  }


  @Override
  public String toString() {
    return "IvsRequest ( " + url + params + " )";
  }
}
