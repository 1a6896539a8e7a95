package de.bellavex.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 for text, as SMTP AUTH LOGIN and the ini file's hidden values use it.
 */
public class Base64 {

  public static String encode (String text) {
    // UTF-8 both ways, so decode(encode(s)) gives s back for any text.
    return java.util.Base64.getEncoder().encodeToString (text.getBytes (StandardCharsets.UTF_8));
  }

  /**
   * Characters outside the Base64 alphabet, such as a line end, are skipped.
   */
  public static String decode (String text) {
    // Input that is not valid Base64, such as wrong padding, throws IllegalArgumentException.
    return new String (java.util.Base64.getMimeDecoder().decode (text), StandardCharsets.UTF_8);
  }
}
