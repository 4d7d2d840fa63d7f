package com.cylara.mobiaudit.quotas;

import android.database.MatrixCursor;

/**
 * The provider's answer: one row with one column holding the JSON text (or null).
 */
public class QuotasCursor extends MatrixCursor {

    public QuotasCursor(String result) {
        super(new String[]{"result"}, 1);
        addRow(new Object[]{result});
    }
}
