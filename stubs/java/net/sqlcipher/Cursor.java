// Stand-in for SQLCipher for Android's net.sqlcipher.Cursor: the cursor type its databases hand
// back. Here it is an android.database.Cursor over Robolectric's real SQLite.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
