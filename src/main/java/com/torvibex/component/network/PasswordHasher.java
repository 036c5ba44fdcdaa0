/*
 * Computes a SHA-512 hash of a password with its salt wrapped in braces and returns it as
 * lowercase hex.
 */
package com.torvibex.component.network;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PasswordHasher {


  public static String computeSaltedHash(String pwd, String salt) throws HashException {
    // Braces are rejected because they delimit the salt in the hashed string pwd{salt}.
    if (salt.contains("{") || salt.contains("}")) {
      throw new HashException("Salt cant contains /'{/' or /'}/'");
    }
    try {
      return toHexString(digest(pwd + "{" + salt + "}", "SHA-512"));
    } catch (NoSuchAlgorithmException e) {
      throw new HashException("SHA-512 algorithm not supported", e);
    } catch (Exception e) {
      throw new HashException("General exception", e);
    }
  }


  /**
   * Pads to two hex digits per byte so that leading zero bytes are kept: a 64-byte SHA-512 digest
   * always gives 128 characters.
   */
  private static String toHexString(byte[] bytes) {
    BigInteger bigInt = new BigInteger(1, bytes);
    return String.format("%0" + (bytes.length << 1) + "x", bigInt);
  }


  private static byte[] digest(String input, String hashAlg) throws NoSuchAlgorithmException {
    MessageDigest digest = MessageDigest.getInstance(hashAlg);
    digest.reset();
    // getBytes uses the platform default charset, so the hash of a non-ASCII password depends on
    // that charset.
    return digest.digest(input.getBytes());
  }


  public static class HashException extends Exception {
    public HashException(String message) {
      super(message);
    }


    public HashException(String message, Exception e) {
      super(message, e);
    }
  }

}
