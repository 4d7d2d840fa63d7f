// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteStatement: hands on to
// android.database.sqlite.SQLiteStatement.
package net.sqlcipher.database;

/**
 * Unlike SQLCipher's class, this offers only these binds, executeUpdateDelete and close, with no
 * execute, executeInsert or simpleQuery methods.
 */
public class SQLiteStatement {

    private final android.database.sqlite.SQLiteStatement statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.statement = statement;
    }

    public void bindNull(int index) {
        statement.bindNull(index);
    }

    public void bindLong(int index, long value) {
        statement.bindLong(index, value);
    }

    public void bindDouble(int index, double value) {
        statement.bindDouble(index, value);
    }

    public void bindString(int index, String value) {
        statement.bindString(index, value);
    }

    public int executeUpdateDelete() {
        return statement.executeUpdateDelete();
    }

    public void close() {
        statement.close();
    }
}
