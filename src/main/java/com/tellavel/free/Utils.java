/*
 * Static helpers: a password gate in front of the settings screen, and two small string routines.
 * openSettings shows a dialog and checks the typed password against the one stored in the default
 * shared preferences. It then saves or clears a remembered copy and starts the settings activity.
 * trim and getFirstLetter work only on the string they are given.
 */
package com.tellavel.free;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

class Utils{

    /**
     * The context must be able to host a dialog and start an activity. Everything after the OK tap
     * happens later, in the listener.
     */
    static void openSettings(final Context context){

        try {

            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setTitle("Authentication Required").setMessage("Enter password to access settings.If you don't have a password, you can buy the extra tweaks in the Extras section, like Chromecast,Smart TV Cast and VR player for watching movies with VR glasses.WARNING if your Smart TV"

            +" does not support ts,hls streaming,this option will not work! ");

            View alertView = View.inflate(context, R.layout.input_alert_layout_2, null);

            final EditText etPassword = (EditText) alertView.findViewById(R.id.edittext_1);

            final CheckBox chkRemember = (CheckBox) alertView.findViewById(R.id.chk_remember);


            // When a remembered password is stored, it fills the field and ticks the box, so the
            // user only has to press OK.
            if(sharedPreferences.getString(context.getString(R.string.remember_settings_pass), null) != null){

                etPassword.setText(sharedPreferences.getString("remember_settings_pass", ""));
                chkRemember.setChecked(true);
            }

            builder.setView(alertView).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    String enteredPassword = etPassword.getText().toString().trim();

                    // The entry was trimmed first, so a field holding only spaces counts as empty.
                    if(enteredPassword.isEmpty()){

                        Toast.makeText(context, context.getString(R.string.no_password_entered), Toast.LENGTH_SHORT).show();

                    }else{

                        // If no password has been saved under key_password, the resource default
                        // is the one accepted.
                        String requiredPassword = sharedPreferences.getString(context.getString(R.string.key_password), context.getString(R.string.default_password));

                        if(enteredPassword.equals(requiredPassword)){

                            if (chkRemember.isChecked()) {

                                sharedPreferences.edit().putString("remember_settings_pass", enteredPassword).apply();
                            }else{

                                // Putting null removes the key, so the next dialog opens with an
                                // empty field and the box unticked.
                                sharedPreferences.edit().putString("remember_settings_pass", null).apply();
                            }

                            Intent intent = new Intent(context, SettingsActivity.class);

                            context.startActivity(intent);

                        }else{

                            Toast.makeText(context, R.string.invalid_password, Toast.LENGTH_SHORT).show();
                        }

                    }

                }
            })
                    .setNegativeButton("CANCEL", null).show();

        }catch (Exception e){

            // Only failures while building and showing the dialog land here. The OK listener runs
            // after show returns, outside this try.
            e.printStackTrace();
        }


    }

    /**
     * Strips leading characters other than letters, digits and '(' and trailing ones other than
     * letters, digits and ')'. For "--News (HD)!!" the start moves from 0 to 2 and the end from 13
     * to 11, giving "News (HD)". If nothing is stripped, or everything would be, as with "***",
     * the same string comes back. The string must not be null.
     */
    static String trim(String str) {
        int len = str.length();
        int st = 0;
        while ((st < len)&& !Character.isLetterOrDigit(str.charAt(st))&& !(str.charAt(st) == '(')){
            st++;
        }
        while ((st < len)&& !Character.isLetterOrDigit(str.charAt(len-1))&& !(str.charAt(len-1) == ')')){
            len--;
        }
        return (st < len) && ((st > 0) || (len < str.length())) ? str.substring(st, len) : str;
    }

    /**
     * Digits and symbols are skipped, so "24 Hours" gives 'H'. An empty string or one with no
     * letter gives a space.
     */
    public static char getFirstLetter( String s) {
        for( char c : s.toCharArray()) {
            if( Character.isLetter(c)) {
                return c;
            }
        }
        return ' ';
    }
}
