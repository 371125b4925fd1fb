/*
 * Starts the app's launcher activity under Robolectric and prints what it shows, for a person to
 * read rather than as a check. It finds the launcher class from the package's launch intent and
 * starts it. It then polls the main looper until AppConfig holds a username or about ten seconds
 * pass, and finally prints every visible text view and the stored main URL.
 */
package com.tellavel.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app: the launcher activity that the manifest names, against stubs/server.py (see the
 * README). Not part of the test run; run with mvn -q test -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Taken from the manifest's launcher entry rather than named, so the run follows whichever
        // activity the manifest declares.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();

        AppConfig appConfig = new AppConfig(context);
        // Up to 500 rounds of 20 ms; unlike waitFor, running out of time does not fail, and the
        // screen is printed as it is.
        for (int i = 0; i < 500 && appConfig.getUsername().isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Started " + launcher.getSimpleName() + "; the screen shows:");
        print(activity.getWindow().getDecorView());
        System.out.println("Stored MainURL: " + appConfig.getMainUrl());
    }

    private void print(View view) {
        // Skips an invisible or gone view together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // An empty text prints as "(empty)", so blank fields still show up in the list.
            System.out.println("  " + view.getClass().getSimpleName() + ": " + (text.length() > 0 ? text : "(empty)"));
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
