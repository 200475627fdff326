// Stand-in for SQLCipher for Android's net.sqlcipher.CursorIndexOutOfBoundsException: thrown when
// a cursor is read at a position outside its rows.
package net.sqlcipher;

public class CursorIndexOutOfBoundsException extends IndexOutOfBoundsException {

    public CursorIndexOutOfBoundsException(String message) {
        super(message);
    }
}
