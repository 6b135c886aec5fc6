package com.mivorio.dev731714.app805204;

import android.content.Intent;
import android.net.Uri;

/**
 * Builds the URIs that the web screen hands to other apps. The int arguments are opaque codes of
 * the callers; the URIs are built from the values given.
 */
public final class IntentFactory {
    private IntentFactory() {
    }

    /** The tel: URI of a phone number. */
    public static Uri build(String phone, int code) {
        // fromParts encodes the number as the scheme-specific part, so characters such as '#' stay
        // in the number instead of starting a fragment.
        return Uri.fromParts("tel", phone, null);
    }

    /** The URI to view, as given. */
    public static Uri build(Uri uri, int code) {
        return uri;
    }

    /** The intent: URI of an ACTION_VIEW intent for uri. */
    public static Uri toIntentUri(Uri uri) {
        // IntentUtils.openExternal parses this form back with Intent.parseUri.
        return Uri.parse(new Intent(Intent.ACTION_VIEW, uri).toUri(Intent.URI_INTENT_SCHEME));
    }
}
