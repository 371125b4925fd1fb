/*
 * Copies a remote JSON configuration into the app's default shared preferences and reads each
 * value back with a built-in fallback. One constructor only opens the preferences; the other first
 * saves every expected JSON field under its own preference key, so getters return remote values
 * only once that constructor has run. Getters read the preferences on every call instead of
 * caching, so a later save is seen by an instance created earlier.
 */
package com.tellavel.free;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

class AppConfig {

    /**
     * Both constructors point at the same default store that the rest of the app reads.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Read-only use: getters return what an earlier save stored, or their defaults.
     */
    AppConfig(Context context) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    // Stores the remote configuration values in the default preferences
    AppConfig(JSONObject jsonObject, Context context) throws JSONException {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Every value goes into one editor that is committed by apply at the end. getString throws
        // JSONException for an absent key before apply is reached, so a payload missing any one
        // field stores none of them. JSON names differ from the preference keys, for example
        // MainURL is saved as mainUrl.
        sharedPreferences.edit()
                .putString("mainUrl", jsonObject.getString("MainURL"))
                .putString("stream_username", jsonObject.getString("Username"))
                .putString("stream_password", jsonObject.getString("Password"))
                .putString("version", jsonObject.getString("Version"))
                .putString("userAgent", jsonObject.getString("UserAgent"))
                .putString("bannerId", jsonObject.getString("Banner"))
                .putString("interstitialId", jsonObject.getString("Interstitial"))
                .putString("website", jsonObject.getString("Website"))
                .putString("fbPath", jsonObject.getString("Facebook"))
                .putString("message", jsonObject.getString("Message"))
                .putString("updateUrl", jsonObject.getString("UrlUpdate"))
                .putString("btnName", jsonObject.getString("BtName"))
                .putString("notificationId", jsonObject.getString("NotificationID"))
                .putString("notificationTitle", jsonObject.getString("NotificationName"))
                .putString("notificationMsg", jsonObject.getString("NotificationMSG"))
                .putString("aboutApp", jsonObject.getString("AboutMSG"))
                .putString("signupUrl", jsonObject.getString("SignupURL"))
                .putString("validateUrl", jsonObject.getString("ValidateURL"))
                .putString("m3uUrl", jsonObject.getString("M3uURL"))
                .putString("adProvider", jsonObject.getString("AdProvider"))
                .putString("donateLink", jsonObject.getString("DonateLink"))
                .putString("premiumLink", jsonObject.getString("PremiumLink"))
                .apply();
    }

    String getMainUrl() {
        String temp = sharedPreferences.getString("mainUrl", "http://tv.streamhost.example:25461/");
        if (!temp.endsWith("/")) {
            temp += "/";
        }
        return temp;
    }

    /**
     * Returns an empty string, not null, when nothing was saved; the same holds for every other
     * getter with an empty default.
     */
    String getUsername() {
        return sharedPreferences.getString("stream_username", "");
    }

    public String getPassword() {
        return sharedPreferences.getString("stream_password", "");
    }

    String getUserAgent() {
        return sharedPreferences.getString("userAgent", "XYZ") ;
    }
    public String getVersion() {
        return sharedPreferences.getString("version", "3") ;
    }

    String getBannerId() {
        return sharedPreferences.getString("bannerId", "ca-app-pub-XXXXXXXXXXXXXXXX/BANNER_ID");
    }

    String getInterstitialId() {
        return sharedPreferences.getString("interstitialId", "ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_ID");
    }

    String getWebsite() {
        return sharedPreferences.getString("website", "http://www.streamhost.example");
    }

    String getFbPath() {
        return sharedPreferences.getString("fbPath", "https://www.facebook.com/ExamplePage");
    }

    String getMessage() {
        return sharedPreferences.getString("message", "");
    }

    String getUpdateUrl() {
        return sharedPreferences.getString("updateUrl", "");
    }

    String getBtnName() {
        return sharedPreferences.getString("btnName", "");
    }

    /**
     * Returns HTML markup rather than plain text: the stored description, or a built-in one, is
     * wrapped in a body with a heading.
     */
    String getAboutApp() {

        String x= "<body style='background-color:#FFFFFF'><h3>App Description</h3><p style='text-align:justify'>%s</p></body>";

        // The stored text is the format argument, not the pattern, so a percent sign inside it is
        // copied as is and cannot break the formatting.
        return  String.format(x, sharedPreferences.getString("aboutApp", "Example TV is the home of free entertainment."));
    }

    String getNotificationId() {
        return sharedPreferences.getString("notificationId", "");
    }

    String getNotificationTitle() {
        return sharedPreferences.getString("notificationTitle", "");
    }

    String getNotificationMsg() {
        return sharedPreferences.getString("notificationMsg", "");
    }

    String getSignupUrl() {
        return sharedPreferences.getString("signupUrl", "");
    }

    String getValidateUrl() {
        return sharedPreferences.getString("validateUrl", "");
    }

    String getM3uUrl() {
        return sharedPreferences.getString("m3uUrl", "");
    }

    /**
     * Unlike most getters here, which default to an empty string, this one falls back to "1" when
     * nothing has been saved.
     */
    String getAdProvider() {
        return sharedPreferences.getString("adProvider", "1");
    }

    String getPremiumLink() {
        return sharedPreferences.getString("premiumLink", "");
    }

    String getDonateLink() {
        return sharedPreferences.getString("donateLink", "");
    }
}
