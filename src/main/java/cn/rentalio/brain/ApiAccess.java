/*
 * Decides whether a URL may be fetched as an app API call. It must be HTTPS to one fixed host on
 * the default port, with no user info or fragment, and its raw path must exactly match an entry in
 * PATHS.
 */
package cn.rentalio.brain;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class ApiAccess {
  private static final Set<String> PATHS = new HashSet<>(Arrays.asList("/downloads/latest.json",
      "/api/account/sms/send", "/api/account/phone/bind", "/api/account/phone/login",
      "/api/member/cloud/status", "/api/member/cloud/enable", "/api/member/cloud/disable",
      "/api/member/cloud/delete", "/api/member/cloud/sync",
      "/api/channel/config", "/api/insights", "/api/events", "/api/account/guest",
      "/api/account/register", "/api/account/login", "/api/account/logout",
      "/api/member/config", "/api/member/me",
      "/api/member/orders", "/api/member/start", "/api/member/checkout",
      "/api/member/payment-status", "/api/member/payment-close",
      "/api/member/coupon", "/api/member/quote", "/api/support/tickets",
      "/api/support/ticket", "/api/support/create", "/api/support/send", "/api/refunds"));

  /**
   * Queries are not checked, so '/api/member/me?x=1' passes while '/api/member/me/' fails; null or
   * unparseable input falls into the catch and gives false.
   */
  public static boolean allows(String value) {
    try {
      URI url = new URI(value);
      return "https".equals(url.getScheme())
          && "api.brain-service.example".equals(url.getHost())
          && (url.getPort() == -1 || url.getPort() == 443) && url.getUserInfo() == null
          && url.getFragment() == null && PATHS.contains(url.getRawPath());
    } catch (Exception ignored) {
      return false;
    }
  }
}
