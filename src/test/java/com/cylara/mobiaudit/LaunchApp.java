/*
 * Runs the app in Robolectric with native graphics, so saved screenshots hold drawn pixels. The
 * main activity is built first. If it finishes itself and starts another activity, that intent is
 * built as the office chooser, an office is clicked, and the main activity is rebuilt from the
 * chooser's next intent. Every wait goes through idle, which passes real time while draining the
 * main looper so background work such as a sync can post its results.
 */
package com.cylara.mobiaudit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.dao.Office;
import com.cylara.mobiaudit.settings.ProfileEditFragment;
import com.cylara.mobiaudit.sync.SyncManager;
import com.cylara.mobiaudit.testsupport.Screenshots;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test (surefire skips the name): starts MobiAuditApplication and MobiAudit as a fresh
 * install does, picks an office (-Drunapp.office, else United Kingdom), and prints and draws the main screen. With
 * -Drunapp.user and -Drunapp.password it adds that profile in the profile editor and syncs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    /**
     * Sleeps 50 ms and then runs the main looper's queued tasks, repeating until millis of
     * wall-clock time have passed. Because it is a do-while loop, a call with 0 still idles once.
     */
    private static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        } while (System.currentTimeMillis() < end);
    }

    private static void show(Activity activity, String name) throws Exception {
        // Prints the texts found under the window's decor view, then saves a screenshot under name
        // and prints the file's absolute path.
        System.out.println("RunApp: " + activity.getClass().getSimpleName() + " shows:\n"
                + Screenshots.texts(activity.getWindow().getDecorView()));
        System.out.println("RunApp: screenshot " + Screenshots.save(activity.getWindow().getDecorView(), name).getAbsolutePath());
    }

    @Test
    public void run() throws Exception {
        MobiAudit main = Robolectric.buildActivity(MobiAudit.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        // The office chooser is opened only when the main activity both finished and asked for
        // another activity.
        if (main.isFinishing() && next != null) {
            OfficeChooser chooser = Robolectric.buildActivity(OfficeChooser.class, next).setup().get();
            show(chooser, "office-chooser");
            ListView offices = (ListView) chooser.findViewById(android.R.id.list);
            int office = 0;
            // Matching is by substring of each office name, so the first office whose name
            // contains the property value is picked.
            while (!((Office) offices.getItemAtPosition(office)).getName().contains(System.getProperty("runapp.office", "United Kingdom"))) {
                office++;
            }
            shadowOf(offices).performItemClick(office);
            // The intent the chooser starts after the click is used to build the new main
            // activity.
            main = Robolectric.buildActivity(MobiAudit.class, shadowOf(chooser).getNextStartedActivity()).setup().get();
        }
        idle(1000);
        String user = System.getProperty("runapp.user");
        if (user != null) {
            main.showAddProfile();
            idle(200);
            ((EditText) main.findViewById(R.id.profileUsername)).setText(user);
            ((EditText) main.findViewById(R.id.profilePassword)).setText(System.getProperty("runapp.password", ""));
            main.findViewById(R.id.buttonSave).performClick();
            idle(500);
            // Polls every 200 ms until the sync started by saving has ended, then idles 500 ms
            // more before the final screen is captured.
            while (SyncManager.getInstance().syncing) {
                idle(200);
            }
            idle(500);
        }
        show(main, "main-screen");
    }
}
