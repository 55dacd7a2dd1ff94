/*
 * Walks the app from its launcher entry through every activity it opens. Each intent is turned
 * into a set-up Robolectric activity. After that, the next started intent that names a component
 * becomes the following intent, and the loop ends when none arrives. Once each wait is over, the
 * screen reached is written to standard output: its visible texts come from walking the view tree,
 * and a showing dialog's texts are joined on one line. The one-slot `next` array lets the wait
 * lambda hand the captured intent back to the loop.
 */
package com.elnotec.eduwaredriver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (see README): launches the manifest's launcher activity against the stand-in
 * server, follows each activity the app starts, prints every screen it reaches (activity, texts
 * shown, open dialog) and exits once the app has settled.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void run() throws Exception {
        Settle.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (intent != null) {
            // Class.forName followed by asSubclass throws at once if the intent names a class that
            // is not an Activity, so the run stops instead of building something else.
            Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            final Intent[] next = new Intent[1];
            // only the app's own screens are followed, not system intents such as permission requests
            Settle.until(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null && next[0].getComponent() != null, 200, 8000);
            // The screen is printed only after the wait, so texts filled in by replies that
            // arrived during it are included.
            print(activity);
            // The same component test as in the wait is applied again, because the last intent
            // polled may be a system one that should not be followed.
            intent = next[0] != null && next[0].getComponent() != null ? next[0] : null;
        }
    }

    private static void print(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        for (String text : texts) System.out.println("  " + text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.clear();
            collect(dialog.getWindow().getDecorView(), texts);
            System.out.println("  [dialog] " + String.join(" | ", texts));
        }
    }

    /**
     * Collects depth-first in child order. A view that is not VISIBLE (GONE or INVISIBLE) prunes
     * its whole subtree. Any TextView with text counts, which includes buttons and filled edit
     * fields. An adapter-backed list contributes each item's toString prefixed with "- ".
     */
    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) texts.add("- " + list.getAdapter().getItem(i));
        }
        // An AdapterView's children are skipped because its items were already listed from the
        // adapter, so rows would otherwise appear twice.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
