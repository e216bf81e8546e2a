/*
 * Drives a launch as a chain of screens. Each started activity is built and set up under
 * Robolectric, and the main looper is advanced so the activity's delayed work runs. The next
 * intent that the activity started within the same package then becomes the next screen. The last
 * screen's visible texts, buttons and clickable ids, and those of any showing dialog, are printed
 * as a flat indented list.
 */
package com.jalnevo.xshare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The README's start command, not part of the test suite (the name matches no test pattern):
 * {@code mvn -o test -Dtest=StartApp}. Starts the app under Robolectric from the manifest's
 * launcher entry (with the Application class the manifest names), follows each screen to the next
 * one it starts, and prints what the last screen shows: its texts and buttons, and any dialog on
 * top. Add {@code -Dlaunches=2} to start it a second time from the launcher after the first.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        // The launches system property defaults to 1; each pass asks the package manager for the
        // launcher intent again.
        int launches = Integer.getInteger("launches", 1);
        for (int n = 1; n <= launches; n++) {
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            System.out.println("Launch " + n + ": " + intent);
            // activity is null on the first turn, so the arrow line is printed only for screens
            // reached from an earlier one.
            Activity activity = null;
            while (intent != null) {
                if (activity != null) {
                    System.out.println("  -> " + intent.getComponent().getClassName());
                }
                activity = start(intent);
                // Robolectric records started activities instead of running them; the next
                // recorded intent becomes the next screen.
                intent = shadowOf(activity).getNextStartedActivity();
                // The loop stops at no intent or at one for another package, so activity stays the
                // last screen of this app.
                if (intent == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
                    break;
                }
            }
            System.out.println("Screen: " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
            print(activity.getWindow().getDecorView(), "  ");
            // getLatestDialog gives the most recently created dialog; isShowing filters out one
            // that is already dismissed.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog on top: " + dialog.getClass().getName());
                print(dialog.getWindow().getDecorView(), "  ");
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Activity start(Intent intent) throws ClassNotFoundException {
        // A raw Class is used because the name is known only at run time; the suppression covers
        // the unchecked buildActivity call.
        Class cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // Rethrows with the class name in the message so the output names the activity that
            // could not be loaded.
            throw new ClassNotFoundException(intent.getComponent().getClassName()
                    + " is not in the build yet (see pom.xml's files not yet joined)", e);
        }
        ActivityController controller = Robolectric.buildActivity(cls, intent).setup();
        // Lets the screen's own delayed steps (a splash timer, posted work) run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        return (Activity) controller.get();
    }

    private static void print(View view, String indent) {
        // A hidden or gone view is skipped together with its whole subtree, because the return
        // comes before the child loop.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with text prints as a button or as text, with its resource entry name when it
        // has an id. A clickable view without text prints only when it has an id, since it would
        // otherwise have no label.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String kind = view instanceof Button ? "button" : "text";
            String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
            System.out.println(indent + kind + id + ": " + ((TextView) view).getText());
        } else if (view.isClickable() && view.getId() != View.NO_ID) {
            System.out.println(indent + "clickable #" + view.getResources().getResourceEntryName(view.getId()));
        }
        // Children are printed with the same indent, so the output is a flat list rather than a
        // nested tree.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
