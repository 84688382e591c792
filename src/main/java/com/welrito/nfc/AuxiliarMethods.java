/*
 * Stores and reads string settings in the private "MyPref" shared preferences, and switches the
 * app's locale while saving the chosen language under "lang" so other screens can restore it.
 */
package com.welrito.nfc;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

public class AuxiliarMethods {

    /**
     * For "write" the value is committed synchronously and "" is returned; for "read" the stored
     * string comes back, or null if the key was never written; any other action returns "".
     */
    public String accessConfigurationData(String action, String key, String value, Context context){
        String output = "";
        SharedPreferences pref = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE); // 0 - for private mode
        SharedPreferences.Editor editor = pref.edit();
        if (action == "write") {
            editor.putString(key, value); // Storing string
            editor.commit(); // commit changes
        } else if (action == "read") {
            output = pref.getString(key, null); // getting String
        }
        return output;
    }

    /**
     * Sets both the default locale and the resources configuration, then persists lang; the result
     * is always true.
     */
    public boolean changeLocale(String lang, Context context){
        Locale mLocale = new Locale(lang);
        Locale.setDefault(mLocale);
        Configuration config = context.getResources().getConfiguration();
        config.locale = mLocale;
        context.getResources().updateConfiguration(config, null);
        //saving current locale information
        accessConfigurationData("write", "lang", lang, context);
        return true;
    }


}
