/*
 * Decides which pages may use the bridge and limits its inputs. URLs are reduced to a lowercase
 * https origin that must be listed, messages must come from the main frame of a page with the same
 * origin, session ids are short token strings, and capture sizes are scaled down to fit 960
 * pixels.
 */
package com.prirorio.smart;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class ScreenSharePolicy {
  static final Set<String> ORIGINS = new HashSet<>(Arrays.asList(
    "https://www.site-one.example", "https://site-one.example", "https://site-two.example"));
  static {
    // Debug builds may allow one extra configured origin.
    if (BuildConfig.DEBUG && !BuildConfig.REMOTE_PREVIEW_ORIGIN.isEmpty()) ORIGINS.add(BuildConfig.REMOTE_PREVIEW_ORIGIN);
  }

  /**
   * Returns an empty string for an unparsable or null URL, a non-https scheme, user info, a port
   * other than 443, a missing host, or an unlisted origin. For example, a host in capital letters
   * with :443 maps to the lowercase origin, while the same host with :8443 gives an empty string.
   */
  static String origin(String url) {
    try {
      URI uri = new URI(url);
      if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getUserInfo() != null
          || (uri.getPort() != -1 && uri.getPort() != 443) || uri.getHost() == null) return "";
      String origin = "https://" + uri.getHost().toLowerCase(Locale.ROOT);
      return ORIGINS.contains(origin) ? origin : "";
    } catch (Exception ignore) { return ""; }
  }

  static boolean acceptsMessage(String source, String page, boolean mainFrame) {
    String origin = origin(source);
    return mainFrame && !origin.isEmpty() && origin.equals(origin(page));
  }

  static boolean validSession(String value) {
    return value != null && value.matches("[A-Za-z0-9_-]{1,120}");
  }

  /**
   * The longer side is scaled down to 960 and the shorter side keeps the ratio. For example,
   * 1920x1080 gives scale 0.5 and becomes 960x540, while 800x600 stays the same because the scale
   * is capped at 1. Each side is at least 2.
   */
  static int[] boundedSize(int width, int height) {
    if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid capture size");
    int max = 960;
    double scale = Math.min(1d, max / (double) Math.max(width, height));
    return new int[] { Math.max(2, (int) Math.round(width * scale)), Math.max(2, (int) Math.round(height * scale)) };
  }
}
