package com.mivorio.dev731714.app805204;

import android.net.Uri;

/** Tests and display forms of the URIs the web screen routes. */
public final class UriUtils {
    private UriUtils() {
    }

    /** intent: URIs, and the app's own mivorio: scheme, describe an intent to start. */
    public static boolean isIntentUri(Uri uri) {
        String scheme = uri.getScheme();
        // getScheme is null for a relative URI. Comparing from the constant side then gives false
        // instead of throwing.
        return "intent".equalsIgnoreCase(scheme) || "mivorio".equalsIgnoreCase(scheme);
    }

    public static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** The URI as a person reads it, with %-escapes decoded. */
    public static String getDisplayUri(Uri uri) {
        // The decoded string is only for display; it may not parse back to the same URI.
        return Uri.decode(uri.toString());
    }

    /** The decoded part after the scheme, e.g. the number of a tel: URI. */
    public static String getSchemeSpecificPart(Uri uri) {
        return uri.getSchemeSpecificPart();
    }

    public static String quote(String text) {
        // Quotes inside the text are not escaped.
        return "\"" + text + "\"";
    }
}
