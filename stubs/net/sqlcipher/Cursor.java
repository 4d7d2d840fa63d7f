// Stand-in for SQLCipher for Android's net.sqlcipher.Cursor (its native library loads only on Android):
// the Android cursor interface, as the stand-in SQLiteDatabase returns it.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
