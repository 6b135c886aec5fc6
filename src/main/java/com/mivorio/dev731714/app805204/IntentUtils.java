package com.mivorio.dev731714.app805204;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/** Starts the external apps that the web screen's links name. */
public final class IntentUtils {
    private IntentUtils() {
    }

    /** Starts the activity an intent: URI describes; false when it cannot be parsed or no app takes it. */
    public static boolean launch(Activity activity, Uri uri) {
        try {
            openExternal(activity, uri.toString());
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens url in another app: an intent: URI as the intent it describes, any other URL as
     * ACTION_VIEW. Throws ActivityNotFoundException when the URL cannot be parsed or no app takes it.
     */
    public static void openExternal(Context context, String url) {
        Intent intent;
        try {
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            // A parse failure is reported as ActivityNotFoundException, so callers handle one
            // exception type.
            throw new ActivityNotFoundException(e.getMessage());
        }
        // Only activities that declare BROWSABLE can take the intent, and the cleared component
        // and selector mean the URI cannot name a target class directly.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-Activity context without NEW_TASK makes
            // startActivity throw.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** The intent for an sms: (view) or smsto: (send to) URI. */
    public static Intent createIntent(Uri uri, String scheme) {
        // Only "smsto" gives ACTION_SENDTO; any other scheme, null included, gives ACTION_VIEW.
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }
}
