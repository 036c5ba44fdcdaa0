/*
 * HTTP verbs; ApiClient passes a verb's name() to setRequestMethod.
 */
package com.torvibex.component.network;

public enum HttpMethod {
  GET,
  POST,
  HEAD,
  OPTIONS,
  PUT,
  DELETE,
  TRACE
}
