/*
 * Covers the attachment store for one survey of one profile: saving and loading its attachment
 * map, the thumbnail path, scaled decoding and deleting, along with the sample-size rule on its
 * own. The first test saves one image entry and reads it back. It then writes a real PNG under
 * external storage at the entry's path, so that the scaled load and the delete act on an actual
 * file.
 */
package com.cylara.mobiaudit.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.testsupport.AuditServers;
import com.cylara.mobiaudit.util.StorageFiles;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A survey's attachments: their keys, thumbnails and scaled pictures, and deleting one. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentStoreTest {

    @Test
    public void attachmentsAreStoredPerSurveyAndDeleted() throws Exception {
        Profile profile = AuditServers.onlyProfile("user", "secret", "https://server.example", true);
        AttachmentStore store = AttachmentStore.getInstance();
        // A survey with nothing saved loads as an empty map, not null.
        assertTrue(store.loadAttachments(profile.getId(), "s1").isEmpty());

        AttachmentImage image = new AttachmentImage();
        image.setId("a1");
        image.setOriginalName("shelf.jpg");
        image.setType("image");
        // The filename is relative to the data directory and grouped by profile id, then survey
        // id.
        image.setFilename(profile.getId() + "/s1/a1.txt");
        HashMap<String, AttachmentImage> attachments = new HashMap<String, AttachmentImage>();
        attachments.put("a1", image);
        store.saveAttachments(profile.getId(), "s1", attachments);

        AttachmentImage loaded = store.loadAttachments(profile.getId(), "s1").get("a1");
        // The loaded entry reports image/jpeg for its .jpg original name and keeps the creation
        // time it was saved with.
        assertEquals("image/jpeg", loaded.getAttachmentMimeType());
        assertEquals(image.getTimeCreated(), loaded.getTimeCreated());

        // The picture is PNG data despite the .txt name; the parent folder is made first so the
        // stream can open the file under external storage.
        String path = ProfileManager.dataDirectory + image.getFilename();
        StorageFiles.ensureParentDir(path);
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), path))) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The thumbnail sits next to the picture, with "thumb" inserted before the extension.
        assertEquals(new File(Environment.getExternalStorageDirectory(), ProfileManager.dataDirectory + profile.getId() + "/s1/a1thumb.txt"),
                new File(store.getThumbnailPath(profile.getId(), "s1", "a1")));
        // A 400 by 300 picture asked for at most 100 by 100 comes back 100 pixels wide.
        assertEquals(100, store.loadScaledBitmap(path, 100, 100).getWidth());

        store.deleteAttachment(loaded);
        assertFalse(StorageFiles.fileExists(path));
    }

    @Test
    public void theSampleSizeIsTheLargerWholeRatio() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 4000;
        options.outHeight = 3000;
        // 4000x3000 against 1000x1000 gives ratios 4 and 3, so the size is 4; asking for the full
        // size gives 1.
        assertEquals(4, AttachmentStore.calculateInSampleSize(options, 1000, 1000));
        assertEquals(1, AttachmentStore.calculateInSampleSize(options, 4000, 4000));
    }
}
