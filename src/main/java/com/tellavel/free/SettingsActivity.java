/*
 * Hosts the app's preference screen and fills its list preferences at runtime from the shared
 * lists in SolidIPTV. Category choices feed the lock and first-tab settings, and the user's
 * allowed output formats feed the preferred-format setting. When no channels are loaded, those
 * three preferences are disabled instead. A change to the category lock sets the static isModified
 * flag. After that, leaving by Up or Back starts MainActivity with NEW_TASK and CLEAR_TOP rather
 * than just finishing. Summaries for the first tab, preferred format and default player follow
 * their stored values.
 */
package com.tellavel.free;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;

import java.util.List;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Static, so it survives across instances of this activity; the category-lock listener below
     * sets it.
     */
    protected static boolean isModified = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the framework fragment manager because PreferenceFragment is a platform fragment,
        // not a support-library one.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean ret = false;
        // Up is handled here and reported as consumed; any other item falls through to the
        // superclass.
        if (id == android.R.id.home) {
            if(isModified)
                startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP));
            else
                finish();

            ret = true;
        }
        if(!ret)
            ret = super.onOptionsItemSelected(item);

        return ret;
    }

    @Override
    public void onBackPressed() {
        // Same rule as the Up button: restart MainActivity when the lock set changed, otherwise
        // just close.
        if(isModified)
            startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP));
        else
            finish();
    }

    /**
     * Populates the preferences when created; it needs SolidIPTV.globalUserInfo and the global
     * lists to be loaded before this screen opens.
     */
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);

            MultiSelectListPreference catLockPref = (MultiSelectListPreference) findPreference(getString(R.string.key_category_lock));
            ListPreference favTabPref = (ListPreference) findPreference(getString(R.string.key_first_tab));
            ListPreference preferredFormat = (ListPreference) findPreference(getString(R.string.key_preferred_format));
            List<String> allowedFormatList = SolidIPTV.globalUserInfo.getAllowed_output_formats();

            // The channel list being non-empty gates all three dynamic preferences, even though
            // the category arrays come from the category list.
            if(SolidIPTV.globalChannelList.size() != 0) {
                String[] values = new String[SolidIPTV.globalCategoryList.size()];
                String[] entryValues = new String[SolidIPTV.globalCategoryList.size()];

                try {
                    // Category names become the visible entries and their ids, as strings, become
                    // the stored values. The lock preference therefore stores a set of id strings,
                    // which is the form SearchResultsFragment checks with contains.
                    for (int i = 0; i < SolidIPTV.globalCategoryList.size(); i++) {
                        Category category = SolidIPTV.globalCategoryList.get(i);
                        String _id = String.valueOf(category.getCategoryId());
                        String value = category.getCategoryName();
                        entryValues[i] = _id;
                        values[i] = value;
                    }
                    catLockPref.setEntries(values);
                    catLockPref.setEntryValues(entryValues);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                catLockPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        isModified = true;

                        return true;
                    }
                });


                // This pair of arrays has one extra slot: index 0 is a None choice stored as -1,
                // and category i-1 fills slot i. Example with categories A (id 3) and B (id 7):
                // the entries are None, A, B and the values are -1, 3, 7.
                values = new String[SolidIPTV.globalCategoryList.size() + 1];
                entryValues = new String[SolidIPTV.globalCategoryList.size() + 1];

                values[0] = "None";
                entryValues[0] = "-1";

                try {
                    for (int i = 1; i < SolidIPTV.globalCategoryList.size() + 1; i++) {
                        Category category = SolidIPTV.globalCategoryList.get(i-1);
                        String _id = String.valueOf(category.getCategoryId());
                        String value = category.getCategoryName();
                        entryValues[i] = _id;
                        values[i] = value;
                    }
                    favTabPref.setEntries(values);
                    favTabPref.setEntryValues(entryValues);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Each format string serves as both the label and the stored value.
                if(allowedFormatList != null && allowedFormatList.size() > 0)
                {
                    String[] values2 = new String[SolidIPTV.globalUserInfo.getAllowed_output_formats().size()];
                    for(int i = 0; i < allowedFormatList.size(); i++)
                    {
                        String value = allowedFormatList.get(i);
                        values2[i] = value;
                    }

                    preferredFormat.setEntries(values2);
                    preferredFormat.setEntryValues(values2);

                    // With no saved choice, ts is picked when it is allowed, otherwise the first
                    // allowed format; setValue also persists the choice.
                    if(preferredFormat.getValue() == null)
                    {
                        Log.i("mytag", "preferred format is null");
                        if(allowedFormatList.contains("ts"))
                            preferredFormat.setValue("ts");
                        else
                            preferredFormat.setValueIndex(0);
                    }
                }
                else
                {
                    // setShouldDisableView makes the disabled state show as greyed out.
                    preferredFormat.setShouldDisableView(true);
                    preferredFormat.setEnabled(false);
                }
            }
            else {
                catLockPref.setShouldDisableView(true);
                catLockPref.setEnabled(false);

                favTabPref.setShouldDisableView(true);
                favTabPref.setEnabled(false);

                preferredFormat.setShouldDisableView(true);
                preferredFormat.setEnabled(false);
            }

            Preference preference = findPreference(getString(R.string.key_password));
            // Changing the password also puts null under the remember_settings_pass key, which
            // removes that stored entry.
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(getString(R.string.remember_settings_pass), null).apply();

                    return true;
                }
            });


            // Bound after the entries are set, so the first summary can look up the label for the
            // stored value.
            bindPreferenceSummaryToValue(favTabPref);
            bindPreferenceSummaryToValue(preferredFormat);

            Preference p = findPreference(getString(R.string.key_default_player));
            bindPreferenceSummaryToValue(p);
        }

        /**
         * For list preferences the summary shows the label of the new value, or nothing when the
         * value is not among the entries; other preferences show the raw string. Returning true
         * lets the change be saved.
         */
        Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                String stringValue = value.toString();

                if (preference instanceof ListPreference) {
                    ListPreference listPreference = (ListPreference) preference;
                    int index = listPreference.findIndexOfValue(stringValue);

                    preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

                } else {
                    preference.setSummary(stringValue);
                }
                return true;
            }
        };

        /**
         * Attaches the listener and calls it once with the currently stored value, so the summary
         * is right before any change. Checkboxes are read as a boolean and everything else as a
         * string, defaulting to empty.
         */
        private void bindPreferenceSummaryToValue(Preference preference) {
            preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

            if (preference instanceof CheckBoxPreference) {
                sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                        PreferenceManager
                                .getDefaultSharedPreferences(preference.getContext())
                                .getBoolean(preference.getKey(), false));
            } else {
                sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                        PreferenceManager
                                .getDefaultSharedPreferences(preference.getContext())
                                .getString(preference.getKey(), ""));
            }
        }
    }
}
