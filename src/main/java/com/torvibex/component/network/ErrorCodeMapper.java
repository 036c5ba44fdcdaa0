/*
 * Translates an error name found in a response body into a specific ErrorCode, falling back to a
 * caller-given default for unknown names.
 */
package com.torvibex.component.network;

import java.util.HashMap;
import java.util.Map;

public class ErrorCodeMapper {
  private Map<String, ErrorCode> errorMappings;

  public ErrorCodeMapper() {
    errorMappings = new HashMap<>();

    errorMappings.put("WRONG_LOGIN", ErrorCode.HTTP_CODE_401_UNAUTHORIZED_LOGIN);
    errorMappings.put("WRONG_PASSWORD", ErrorCode.HTTP_CODE_401_UNAUTHORIZED_PASSWORD);
    errorMappings.put("MAX_DEVICE_LIMIT_EXCEEDED", ErrorCode.HTTP_CODE_403_FORBIDDEN_DEVICE_LIMIT);
    errorMappings.put("EMAIL_ALREADY_USED", ErrorCode.HTTP_CODE_403_EMAIL_ALREADY_USED);
    errorMappings.put("FACEBOOK_PARSE_RESPONSE_ERROR", ErrorCode.HTTP_CODE_409_FACEBOOK_PARSE_RESPONSE_ERROR);
  }

  /**
   * Builds a fresh table on each call; a body of "WRONG_PASSWORD" with the 401 default yields the
   * password-specific code, while "OTHER" yields the default.
   */
  public static ErrorCode resolveError(String response, ErrorCode defaultCode) {
    ErrorCodeMapper mapper = new ErrorCodeMapper();
    ErrorCode mapped = mapper.lookup(response);
    return mapped != null ? mapped : defaultCode;
  }

  /**
   * Trims surrounding whitespace before an exact, case-sensitive match; returns null when the name
   * is unmapped and throws on a null argument.
   */
  public ErrorCode lookup(String errorCode) {
    errorCode = errorCode.trim();
    return errorMappings.get(errorCode);
  }



}
