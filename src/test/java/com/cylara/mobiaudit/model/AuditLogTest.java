/*
 * Checks, under Robolectric, that audit entries for a profile read back as tab-separated,
 * timestamped lines and are gone after a delete, with app data encryption both on and off. It also
 * checks that a survey session is written to that survey's sessions.txt as separator-delimited
 * records. Each test first sets up a single profile through AuditServers.onlyProfile, and that
 * profile's id keys the log files.
 */
package com.cylara.mobiaudit.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.testsupport.AppData;
import com.cylara.mobiaudit.testsupport.AuditServers;
import com.cylara.mobiaudit.util.StorageFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The audit log of a profile and the session log of a survey. */
@RunWith(RobolectricTestRunner.class)
public class AuditLogTest {

    @Test
    public void auditEntriesAreAppendedReadAndDeleted() throws Exception {
        Profile profile = AuditServers.onlyProfile("user", "secret", "https://server.example", true);
        // Runs the same append, read and delete cycle with encryption on and then off, so both
        // storage paths must round-trip. The delete at the end means the second pass starts from
        // an empty log.
        for (boolean encrypted : new boolean[]{true, false}) {
            AppData.setEncrypted(encrypted);
            AuditLog.appendEntry(profile.getId(), "s1", "SYNC", "first");
            // log takes no profile id, yet it lands in this profile's log, the only profile here.
            // Its line carries survey id 0 and the process id before the message.
            AuditLog.log("APP LC", "second");
            String[] lines = AuditLog.readLog(profile.getId()).split("\n");
            assertEquals(2, lines.length);
            // The expected shape is an eight-digit date, a time, the survey id, the category, and
            // a number in front of the message, all tab-separated.
            assertTrue(lines[0].matches("\\d{8} \\d\\d:\\d\\d:\\d\\d\ts1\tSYNC\t\\d+ first"));
            assertTrue(lines[1].endsWith("\t0\tAPP LC\t" + android.os.Process.myPid() + " second"));
            AuditLog.deleteLog(profile.getId());
            // After deleteLog, readLog returns null rather than an empty string.
            assertNull(AuditLog.readLog(profile.getId()));
        }
    }

    @Test
    public void aSessionIsSavedAsOneBlockOfEvents() {
        Profile profile = AuditServers.onlyProfile("user", "secret", "https://server.example", true);
        // Sessions are only recorded while this flag is on, and it is switched off again after the
        // session ends.
        MobiAuditApplication.loggingEnabled = true;
        SessionLogger.startSession();
        SessionLogger.logEvent("l", "38.7\u001f-9.1");
        SessionLogger.logEvent("P", "");
        SessionLogger.endSession(profile.getId(), "s1");
        MobiAuditApplication.loggingEnabled = false;

        String log = StorageFiles.readTextFile(ProfileManager.dataDirectory + profile.getId() + "/s1/sessions.txt");
        // Records are split on U+001E, the ASCII record separator. The first record is the session
        // header and each later one is an event: a type letter, a number, then values separated by
        // U+001F. So the location event keeps both coordinates and the empty P event has no
        // values.
        String[] records = log.split("\u001e");
        assertTrue(records[0].matches("\u001c\\d+\u001d\\d+\u001dA0\u001f\\d+\u001f\\d+"));
        assertTrue(records[1].matches("l\\d+\u001f38.7\u001f-9.1"));
        assertTrue(records[2].matches("P\\d+"));
        assertEquals(3, records.length);
    }
}
