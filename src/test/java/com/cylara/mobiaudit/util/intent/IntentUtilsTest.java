/*
 * Checks that IntentUtils turns one implicit record-sound intent into explicit intents, one per
 * resolving activity, each keeping the action and the output extra. It also checks that the
 * variant excluding audio drops the app's own AudioHandler. The package manager shadow is given
 * one outside recorder, and the app's handler resolves through its manifest.
 */
package com.cylara.mobiaudit.util.intent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntentUtilsTest {

    /**
     * Builds the minimal ResolveInfo the shadow package manager needs: an ActivityInfo with only a
     * package and a class name.
     */
    private static ResolveInfo activity(String packageName, String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = name;
        return info;
    }

    @Test
    public void oneExplicitIntentPerResolvingActivityWithAndWithoutTheAudioHandler() {
        Intent record = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        record.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse("content://out/1"));
        // Registers the outside recorder for this exact intent, so resolving it yields
        // org.sound.Recorder.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(record,
                activity("org.sound", "org.sound.Recorder"));

        // the app's own recorder resolves through its manifest entry
        List<Intent> all = new ArrayList<Intent>();
        IntentUtils.buildActivityIntents(all, record);
        // Two results are expected: the registered recorder plus the app's AudioHandler.
        assertEquals(2, all.size());
        // The order of the two results is not assumed, so the org.sound one is picked by its
        // package.
        Intent other = all.get(0).getComponent().getPackageName().equals("org.sound") ? all.get(0) : all.get(1);
        assertEquals("org.sound.Recorder", other.getComponent().getClassName());
        assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, other.getAction());
        // The output Uri extra must be carried into each explicit copy.
        assertEquals(Uri.parse("content://out/1"), other.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertTrue(all.get(0).getComponent().getClassName().equals("com.cylara.mobiaudit.audio.AudioHandler")
                || all.get(1).getComponent().getClassName().equals("com.cylara.mobiaudit.audio.AudioHandler"));

        List<Intent> others = new ArrayList<Intent>();
        IntentUtils.buildActivityIntentsExcludingAudio(others, record);
        // Only the outside recorder remains once AudioHandler is excluded.
        assertEquals(1, others.size());
        assertEquals("org.sound", others.get(0).getComponent().getPackageName());
    }
}
