// Stand-in for SQLCipher for Android's net.sqlcipher.SQLException (its native code cannot load
// here): the unchecked error every database failure of the stand-in is reported as.
package net.sqlcipher;

public class SQLException extends RuntimeException {

    public SQLException() {
    }

    public SQLException(String message) {
        super(message);
    }

    public SQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
