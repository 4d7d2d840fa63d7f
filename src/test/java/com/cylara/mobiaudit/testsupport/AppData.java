package com.cylara.mobiaudit.testsupport;

import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.MobiAuditApplication;

import java.lang.reflect.Field;

/** The app's setting for its stored data, as it found it at its start. */
public final class AppData {
    private AppData() {}

    /** Sets what the app found at its start: stored data encrypted or plain. */
    public static void setEncrypted(boolean encrypted) throws Exception {
        Field field = BaseApplication.class.getDeclaredField("encrypted");
        field.setAccessible(true);
        field.set(MobiAuditApplication.getInstance(), encrypted);
    }
}
