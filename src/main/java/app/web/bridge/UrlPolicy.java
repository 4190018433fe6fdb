/*
 * Stateless singleton that classifies URIs: internal means an http or https scheme and a host
 * equal to the allowed host or one of its subdomains; a null scheme or host is never internal.
 */
package app.web.bridge;

import android.net.Uri;

import java.util.Locale;

public final class UrlPolicy {
    public static final UrlPolicy INSTANCE = new UrlPolicy();

    private UrlPolicy() {
    }

    public final boolean isWebScheme(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme != null) {
            String lowercase = scheme.toLowerCase(Locale.ROOT);

            return lowercase.equals("http") || lowercase.equals("https");
        }
        return false;
    }

    public final boolean isInternal(Uri uri) {
        if (!isWebScheme(uri)) {
            return false;
        }
        String host = uri.getHost();
        if (host != null) {
            // Lowercasing with Locale.ROOT makes the match case- and locale-independent:
            // "API.App.Service.Example" is internal, while "otherapp.service.example" is not,
            // because the suffix check needs the leading dot.
            String hostLower = host.toLowerCase(Locale.ROOT);
            String allowedHost = "app.service.example";
            // exact host or any of its subdomains
            return hostLower.equals(allowedHost) || hostLower.endsWith(".".concat(allowedHost));
        }
        return false;
    }
}
