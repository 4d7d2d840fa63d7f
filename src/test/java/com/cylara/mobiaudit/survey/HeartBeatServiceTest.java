/*
 * Creates the heartbeat service without any start command and checks that it is already in the
 * foreground with notification id 8465, whose content intent opens SurveyActivity with
 * EXTRAKEY_BACK_FROM_SURVEY_HEARTBEAT set to true.
 */
package com.cylara.mobiaudit.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The foreground notification kept while a survey is open; it leads back to the survey. */
@RunWith(RobolectricTestRunner.class)
public class HeartBeatServiceTest {

    @Test
    public void theNotificationBringsTheSurveyBack() {
        // Only create() is called, so the foreground notification is posted from onCreate.
        HeartBeatService service = Robolectric.buildService(HeartBeatService.class).create().get();

        assertEquals(8465, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent back = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SurveyActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("EXTRAKEY_BACK_FROM_SURVEY_HEARTBEAT", false));
    }
}
