/*
 * Tests the settings password dialog and SettingsActivity under Robolectric. openSettings drives
 * the dialog from the main menu. The first test checks the toasts shown for an empty or wrong
 * password, that the default password opens SettingsActivity, and that the remember checkbox
 * stores, prefills and clears the password in prefs. The second test checks the settings screen's
 * preference entries and that leaving restarts MainActivity only after the lock preference
 * changes. The static SettingsActivity.isModified flag is shared between activity instances, so it
 * is reset before and after use.
 */
package com.tellavel.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceFragment;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The settings password and SettingsActivity. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestCase {

    /**
     * Opens the dialog from the settings menu item, fills the password field and the remember
     * checkbox, then presses the positive button, which is what triggers validation.
     */
    private void openSettings(MainActivity activity, String password, boolean remember) {
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        idle();
        ((EditText) latestDialog().findViewById(R.id.edittext_1)).setText(password);
        ((CheckBox) latestDialog().findViewById(R.id.chk_remember)).setChecked(remember);
        latestDialog().getButton(android.support.v7.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void settingsPasswordIsCheckedAndRememberedOnRequest() throws Exception {
        MainActivity activity = startMain();
        openSettings(activity, "", true);
        // An empty entry gives its own toast, different from the one for a wrong password.
        assertEquals(app.getString(R.string.no_password_entered), ShadowToast.getTextOfLatestToast());
        openSettings(activity, "1234", true);
        assertEquals(app.getString(R.string.invalid_password), ShadowToast.getTextOfLatestToast());
        // Robolectric's getNextStartedActivity takes the next queued start, so null shows that
        // neither failed attempt opened settings.
        assertNull(shadowOf(activity).getNextStartedActivity());

        openSettings(activity, app.getString(R.string.default_password), true);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Remember was checked, so the accepted password is stored; the default password here is
        // expected to be "0000".
        assertEquals("0000", prefs.getString("remember_settings_pass", null));

        // Reopening the dialog should prefill the field and tick the checkbox from the stored
        // value.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        idle();
        assertEquals("0000", ((EditText) latestDialog().findViewById(R.id.edittext_1)).getText().toString());
        assertTrue(((CheckBox) latestDialog().findViewById(R.id.chk_remember)).isChecked());
        // Dismissed without pressing a button, so the stored password stays unchanged.
        latestDialog().dismiss();

        openSettings(activity, "0000", false);
        // Accepting with remember unchecked must remove the stored password, not just leave it.
        assertNull(prefs.getString("remember_settings_pass", null));
    }

    @Test
    public void lockChangeRestartsMainActivityOnLeaving() throws Exception {
        startMain();
        // The flag is static and outlives each activity, so a value left by an earlier run would
        // make the first back press restart MainActivity.
        SettingsActivity.isModified = false;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        MultiSelectListPreference lock = (MultiSelectListPreference) fragment.findPreference(app.getString(R.string.key_category_lock));
        assertArrayEquals(new CharSequence[]{"News", "Sports"}, lock.getEntries());
        assertArrayEquals(new CharSequence[]{"1", "2"}, lock.getEntryValues());
        ListPreference firstTab = (ListPreference) fragment.findPreference(app.getString(R.string.key_first_tab));
        assertEquals("None", firstTab.getEntries()[0]);
        assertEquals("ts", ((ListPreference) fragment.findPreference(app.getString(R.string.key_preferred_format))).getValue());
        ListPreference player = (ListPreference) fragment.findPreference(app.getString(R.string.key_default_player));
        assertEquals(8, player.getEntryValues().length);

        // Nothing was changed, so going back only finishes the screen and starts nothing.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        assertNull(shadowOf(settings).getNextStartedActivity());

        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        lock = (MultiSelectListPreference) fragment.findPreference(app.getString(R.string.key_category_lock));
        // Calling the listener directly stands for the user picking only category "2"; true means
        // the change is accepted.
        assertTrue(lock.getOnPreferenceChangeListener().onPreferenceChange(lock, Collections.singleton("2")));
        settings.onBackPressed();
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // CLEAR_TOP brings back the existing MainActivity instead of stacking a second one on top.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        SettingsActivity.isModified = false;
    }
}
