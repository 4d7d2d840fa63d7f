package com.cylara.mobiaudit.util.intent;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.cylara.mobiaudit.MobiAuditApplication;

import java.util.List;

public class IntentUtils {

    /* 
     * Build out a list of intents which can handle the
     * given intent.
     */
    
    public static void buildActivityIntents(
            List<Intent> intents,
            Intent intent) {
        
        // Matches are appended to the caller's list, which is never cleared; when nothing matches,
        // the list is left unchanged.
        List<ResolveInfo> list = MobiAuditApplication.getAppContext()
                                         .getPackageManager()
                                         .queryIntentActivities(intent, 0);
        
        /* 
         * Construct distinct new intents for each of the
         * activities.  Each intent will specify a component.
         */

        for (ResolveInfo resolveInfo : list) {
            Intent newIntent = new Intent();
            // Setting the component makes each intent start exactly this activity instead of being
            // resolved again.
            newIntent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName,
                                                     resolveInfo.activityInfo.name));
            // Only the action, data, type and extras are carried over; the source intent's
            // categories and flags are not.
            newIntent.setAction(intent.getAction());
            newIntent.setDataAndType(intent.getData(), intent.getType());
            Bundle extras = intent.getExtras();
            // Extras are copied only when present and non-empty.
            if (extras != null && extras.size() > 0) {
                newIntent.putExtras(extras);
            }
            intents.add(newIntent);
        }
        
    }
    
    /* 
     * Build out a list of intents which can handle the
     * given intent, skipping the app's own audio handler.
     */
    
    public static void buildActivityIntentsExcludingAudio(
            List<Intent> intents,
            Intent intent) {
        
        List<ResolveInfo> list = MobiAuditApplication.getAppContext()
                                         .getPackageManager()
                                         .queryIntentActivities(intent, 0);
        
        /* 
         * Construct distinct new intents for each of the
         * activities.  Each intent will specify a component.
         */

        for (ResolveInfo resolveInfo : list) {
            // The match is on class name alone, so an activity with this name is skipped whatever
            // package it is in.
            if ("com.cylara.mobiaudit.audio.AudioHandler".equals(resolveInfo.activityInfo.name)) {
                continue;
            }
            Intent newIntent = new Intent();
            newIntent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName,
                                                     resolveInfo.activityInfo.name));
            newIntent.setAction(intent.getAction());
            newIntent.setDataAndType(intent.getData(), intent.getType());
            Bundle extras = intent.getExtras();
            if (extras != null && extras.size() > 0) {
                newIntent.putExtras(extras);
            }
            intents.add(newIntent);
        }
        
    }
    
}
