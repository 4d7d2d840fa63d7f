/*
 * Builds quota databases the way schema versions 6 and 8 left them, with a families table that has
 * no client column. It then opens each one through QuotaDatabase and checks that a family stored
 * for client 7 is found again by that client, which needs the upgrade to have run.
 */
package com.cylara.mobiaudit.quotas;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaFamilie;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The quota database's schema steps. */
@RunWith(RobolectricTestRunner.class)
public class QuotaDatabaseTest {

    @Test
    public void olderQuotaDatabasesUpgradeToTheSchemaWithTheFamiliesClient() {
        Context context = RuntimeEnvironment.getApplication();
        for (int version : new int[]{6, 8}) {
            SQLiteDatabase old = context.openOrCreateDatabase("v" + version + "quotas", Context.MODE_PRIVATE, null);
            old.execSQL("CREATE TABLE ProtoSurveyFamilies (ProtoSurveyFamilyID BIGINT NOT NULL, ProtoSurveyFamilyName VARCHAR(128) NOT NULL)");
            // The stored version is where the upgrade starts from.
            old.setVersion(version);
            old.close();

            QuotaDatabase db = new QuotaDatabase(context, "v" + version, "key");
            QuotaFamilie family = new QuotaFamilie();
            family.clientId = 7L;
            family.id = 3;
            family.name = "Adults";
            db.insertFamily(family);
            assertEquals(1, db.queryFamiliesByClient(7).getCount());
        }
    }
}
