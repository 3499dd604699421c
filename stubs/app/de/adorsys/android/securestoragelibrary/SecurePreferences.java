/*
 * Stand-in for de.adorsys.android.securestoragelibrary.SecurePreferences, which no registry
 * serves. It keeps the values in the app's private preferences, unencrypted.
 */
package de.adorsys.android.securestoragelibrary;

import android.content.Context;

public final class SecurePreferences {

    private static final String FILE = "SecurePreferences";

    private SecurePreferences() {
    }

    public static void setValue(Context context, String key, String value) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public static String getStringValue(Context context, String key, String defValue) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(key, defValue);
    }
}
