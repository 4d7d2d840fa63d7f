// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteCursor: wraps the cursor of
// android.database.sqlite and tells the storage type of a cell.
package net.sqlcipher.database;

import android.database.CursorWrapper;

public class SQLiteCursor extends CursorWrapper implements net.sqlcipher.Cursor {

    public SQLiteCursor(android.database.Cursor cursor) {
        super(cursor);
    }

    public boolean isLong(int columnIndex) {
        return getType(columnIndex) == FIELD_TYPE_INTEGER;
    }

    public boolean isFloat(int columnIndex) {
        return getType(columnIndex) == FIELD_TYPE_FLOAT;
    }
}
