package gr.cytaza.lockers;

import android.content.Context;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

public class ApiHelper {

    private static Context theContext;


    /**
     * Must be called before getAPI_payment_url, which reads through this stored context.
     */
    public static void setupContext(Context context){
        theContext = context;
    }

    /**
     * Returns an empty string when no payment URL has been stored.
     */
    public static String getAPI_payment_url() {
        return SecurePreferences.getStringValue(theContext, "api_project_payment_url_citylockers", "");
    }

}
