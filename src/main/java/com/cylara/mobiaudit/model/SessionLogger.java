package com.cylara.mobiaudit.model;

import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.util.StorageFiles;

public class SessionLogger {

    private static final String LOG_TAG = "com.cylara.mobiaudit.model.i";

    private static StringBuilder buffer;
    private static long sessionStart;
    private static long lastEventTime;


    /**
     * Create a buffer for the current session;
     */
    public static void startSession() {
        // Each start drops any unsaved events; endSession must run first to keep them.
        buffer = new StringBuilder();
        sessionStart = System.currentTimeMillis();
        lastEventTime = sessionStart;
    }

    /**
     * Log an event into the buffer
     */
    public static void logEvent(String event, String data) {
        if (!MobiAuditApplication.loggingEnabled) {
            return;
        }

        // With no session started yet, events are dropped instead of throwing.
        if (buffer == null) {
            return;
        }

        // Get the current epoch time in milliseconds
        long now = System.currentTimeMillis();

        // Append data to the buffer
        buffer.append(event);
        // Stores time since the previous event, not absolute time; e.g. events at 1000 and 1250 ms
        // give 250 for the second.
        buffer.append(now - lastEventTime);
        // A null data value is not equal to "", so it is appended as the text "null".
        if (!"".equals(data)) {
            // Prepend an ASCII '31' Unit Separator (Unicode U+001F) before the event data
            buffer.append((char) 31);
            buffer.append(data);
        }
        // Append a trailing ASCII '30' Record Seperator (Unicode U+001E)
        buffer.append((char) 30);

        // Save the time of the event
        lastEventTime = now;
    }

    /**
     * Save out the buffer to the session log file
     */
    public static void endSession(String siteLogin, String surveyId) {
        long now = System.currentTimeMillis();

        // Ascii 28 is the Information Separator Four (File Separator)
        // Ascii 29 is the Information Separator Three (Group Separator)
        // Ascii 31 is the Information Separator One (Unit Separator)

        // Prepend an ASCII '28' Information Seperator Four (Unicode U+001C) at the start
        StringBuilder header = new StringBuilder();
        // The header repeats start and end in seconds and in milliseconds, e.g. 1700000000123 ms
        // gives 1700000000.
        header.append((char) 28);
        // Append session start time in seconds
        header.append(Long.toString(sessionStart / 1000));
        // Append an ASCII '29' Information Seperator Three (Unicode U+001D)
        header.append((char) 29);
        // Append session end time in seconds
        header.append(Long.toString(now / 1000));
        // Append an ASCII '29' Information Seperator Three (Unicode U+001D)
        header.append((char) 29);
        header.append("A0");
        // Append an ASCII '31' Information Seperator One (Unicode U+001F)
        header.append((char) 31);
        // Append the session start time in milliseconds
        header.append(Long.toString(sessionStart));
        // Append an ASCII '31' Information Seperator One (Unicode U+001F)
        header.append((char) 31);
        // Append the session end time in milliseconds
        header.append(Long.toString(now));
        // Append an ASCII '30' Information Seperator Two (Unicode U+001E)
        header.append((char) 30);
        // The header goes before the events, so endSession requires startSession to have created
        // the buffer.
        buffer.insert(0, header);

        // Appends to the survey's file, so each session adds one header-plus-events block.
        StorageFiles.writeTextFile(MobiAuditApplication.getDataDirectory()
                + siteLogin + "/" + surveyId + "/" + "sessions.txt", buffer.toString(), true);

        // Session has been saved to disk, throw out the buffer
        buffer = new StringBuilder();
    }

}
