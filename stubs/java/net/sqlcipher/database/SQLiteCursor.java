// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteCursor: the cursor the
// stand-in database hands back. It wraps the Android cursor of Robolectric's real SQLite and
// reports its errors as SQLCipher's exceptions.
package net.sqlcipher.database;

import android.database.CursorWrapper;

import net.sqlcipher.Cursor;
import net.sqlcipher.CursorIndexOutOfBoundsException;

public class SQLiteCursor extends CursorWrapper implements Cursor {

    SQLiteCursor(android.database.Cursor cursor) {
        super(cursor);
    }

    /**
     * Only the calls overridden below go through this translation. Other CursorWrapper calls, such
     * as copyStringToBuffer, let Android's exception types out unchanged, whereas SQLCipher's own
     * cursor reports such errors as its own types.
     */
    private static RuntimeException translate(RuntimeException e) {
        if (e instanceof android.database.CursorIndexOutOfBoundsException) {
            CursorIndexOutOfBoundsException out = new CursorIndexOutOfBoundsException(e.getMessage());
            out.initCause(e);
            return out;
        }
        return SQLiteDatabase.translate(e);
    }

    @Override
    public int getCount() {
        try {
            return super.getCount();
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    @Override
    public boolean move(int offset) {
        try {
            return super.move(offset);
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    @Override
    public boolean moveToPosition(int position) {
        try {
            return super.moveToPosition(position);
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    @Override
    public boolean moveToFirst() {
        try {
            return super.moveToFirst();
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    @Override
    public boolean moveToLast() {
        try {
            return super.moveToLast();
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    @Override
    public boolean moveToNext() {
        try {
            return super.moveToNext();
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    @Override
    public boolean moveToPrevious() {
        try {
            return super.moveToPrevious();
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    @Override
    public String getString(int columnIndex) {
        try {
            return super.getString(columnIndex);
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    @Override
    public byte[] getBlob(int columnIndex) {
        try {
            return super.getBlob(columnIndex);
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    @Override
    public short getShort(int columnIndex) {
        try {
            return super.getShort(columnIndex);
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    @Override
    public int getInt(int columnIndex) {
        try {
            return super.getInt(columnIndex);
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    @Override
    public long getLong(int columnIndex) {
        try {
            return super.getLong(columnIndex);
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    @Override
    public float getFloat(int columnIndex) {
        try {
            return super.getFloat(columnIndex);
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    @Override
    public double getDouble(int columnIndex) {
        try {
            return super.getDouble(columnIndex);
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    @Override
    public int getType(int columnIndex) {
        try {
            return super.getType(columnIndex);
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    @Override
    public boolean isNull(int columnIndex) {
        try {
            return super.isNull(columnIndex);
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }
}
