/*
 * Maps relative asset paths onto absolute paths under the directory from
 * FileManager.getAssetAbsolutePath, cleans web-style paths, and moves whole files to and from byte
 * arrays. It also sizes directories recursively and deletes a directory's oldest entry. A relative
 * path goes through stripIllegalCharacters, then stringByTruncatingQueryStringSuffix, then an
 * optional BucketUtil prefix, and is finally appended to the asset root. fileExists resolves
 * through that same pipeline before it checks the disk. Every method is static, and the class
 * returns null, false or 0 for null input and for the I/O failures it catches.
 */
package com.pelnenix.bearing.client.util.file;

import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class FilesystemUtil {
    public static final String TAG = FilesystemUtil.class.getSimpleName();

    public static String getFullLocalPathFor(String path) {
        return FilesystemUtil.getFullLocalPathFor(path, true);
    }

    /**
     * Paths containing "://" come back unchanged, and so do paths that already hold the asset
     * root, so resolving an already resolved path does not prefix the root twice. For example,
     * "img/a.png?v=3" loses "?v=3", may gain a bucket prefix, and is then joined under the asset
     * root.
     */
    public static String getFullLocalPathFor(String path, boolean addBucketIfNeeded) {

        if (path == null) {
            return path;
        }

        // if it's a web path, throw it back
        if (path.contains("://")) {
            return path;
        }

        // if it's already a full path then just return it
        if (path.contains(FileManager.getAssetAbsolutePath())) {
            return path;
        }

        // prepare the path
        path = FilesystemUtil.stringByTruncatingQueryStringSuffix(FilesystemUtil.stripIllegalCharacters(path));

        // The overloads default the flag differently: true here, false in fileExists.
        if (addBucketIfNeeded) {
            path = BucketUtil.addBucketPrefixIfNeeded(path);
        }

        // combine the data
        path = StringUtility.stringByAddingPathComponent(FileManager.getAssetAbsolutePath(), path);

        return path;
    }

    public static boolean fileExists(String path) {
        return FilesystemUtil.fileExists(path, false);
    }

    /**
     * A null path gives false; a "://" path is not resolved and is tested as a local file name as
     * it stands.
     */
    public static boolean fileExists(String path, boolean addBucketIfNeeded) {
        // call getFullLocalPathFor to get the full path, in case we've sent in a relative path
        String localPath = FilesystemUtil.getFullLocalPathFor(path, addBucketIfNeeded);

        if (localPath == null) {
            return false;
        }

        File file = new File(localPath);
        return file.exists();
    }

    public static String sanitizeWebPath(String path) {
        String sanitizedPath = path;

        if (path == null) {
            return null;
        }

        sanitizedPath = FilesystemUtil.stripWebIdentifier(sanitizedPath);
        sanitizedPath = FilesystemUtil.stripIllegalCharacters(sanitizedPath);
        sanitizedPath = FilesystemUtil.stringByTruncatingQueryStringSuffix(sanitizedPath);

        return sanitizedPath;
    }

    public static String stripWebIdentifier(String path) {
        if (path == null) {
            return null;
        }

        // drop everything up to and including the first ://
        if (path.contains("://")) {
            String seperator = "://";
            int indexEnd = path.indexOf(seperator) + seperator.length();
            path = path.substring(indexEnd);
        }
        return path;
    }

    static String stripIllegalCharacters(String path) {
        if (path == null) {
            return null;
        }

        if (path.contains("://")) {
            path = path.replace("://", "/");

            // replace space IDs with underscores
            path = path.replace("%20", "_");

            // strip out any escape characters that webservers may not support
            path = path.replace("%", "");
        }

        return path;
    }

    public static String stringByTruncatingQueryStringSuffix(String path) {
        if (path == null) {
            return null;
        }

        // split on question mark
        String[] splitResults = path.split("\\?");
        if (splitResults != null && splitResults.length > 0) {
            path = splitResults[0];
        }

        return path;
    }

    /**
     * Returns filename on success, and null when either argument is null or an IOException or
     * SecurityException occurs. FileOutputStream without append replaces any earlier contents of
     * the file.
     */
    public static String saveDataToFile(byte[] data, String filename) {
        FileOutputStream output = null;
        if (filename == null || data == null) {
            filename = null;
        } else {
            try {
                FileManager.getInstance().ensureDirectoryExistsForFile(filename);
                File outputFile = new File(filename);
                if (!outputFile.exists()) {
                    boolean success = outputFile.createNewFile();
                    // A failed createNewFile is only logged; opening the stream below still runs,
                    // and an IOException from it is what makes the method return null.
                    if (!success) {
                        CCLogger.error("failed to create file " + outputFile.toString());
                    }
                }
                output = new FileOutputStream(outputFile);
                output.write(data);
            } catch (IOException | SecurityException e) {
                if (e != null) {
                    String filetype = e.getClass().getSimpleName();
                    String message = e.getMessage();
                    CCLogger.warn(FilesystemUtil.class,
                                  "saveDataToFile",
                                  String.format("encountered %s for file %s: %s", filetype, filename, message));
                }
                filename = null;
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (Throwable t) {
                        // no-op
                    }
                }
            }
        }

        return filename;
    }

    /**
     * Returns an array sized from File.length, or null for a null path, a missing file, or any
     * Throwable during reading, which is logged.
     */
    public static byte[] readDataFromFile(String path) {
        FileInputStream fis = null;
        byte[] data = null;

        if (path == null) {
            return null;
        }

        try {
            File file = new File(path);
            if (!file.exists()) {
                return null;
            }

            int fileSize = (int) file.length();
            if (fileSize == -1) {
                return null;
            }

            fis = new FileInputStream(file);
            data = new byte[fileSize];
            fis.read(data, 0, fileSize);
        } catch (Throwable t) {
            data = null;
            if (t != null) {
                String filetype = t.getClass().getSimpleName();
                String message = t.getMessage();
                CCLogger.warn(FilesystemUtil.class,
                              "readDataFromBundle",
                              "encountered " + filetype + " with message " + message);
            }
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Throwable t) {
                    // no-op
                }
            }
        }

        return data;
    }

    /**
     * Returns folder size in bytes
     */
    public static long getFolderSize(File folder) {
        long length = 0;
        if (folder == null) {
            return length;
        }
        // A plain file adds its own length, and a directory adds the sum over its entries. A
        // directory whose listing returns null adds 0.
        if (folder.isDirectory()) {
            File files[] = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    length += getFolderSize(file);
                }
            }
        } else {
            length = folder.length();
        }

        return length;
    }

    /**
     * Delete the oldest file in a directory
     *
     * @return Was a file successfully deleted
     */
    public static boolean deleteOldest(File directory) {
        // Only direct entries are compared, subdirectories included; the smallest lastModified
        // wins, and on ties the first one listed is kept. Deleting a non-empty subdirectory fails,
        // so the method returns false.
        if (!directory.isDirectory()) return false;
        File[] files = directory.listFiles();
        if (files == null) return false;
        File oldestFile = null;
        for (File file : files) {
            if (oldestFile == null || file.lastModified() < oldestFile.lastModified()) {
                oldestFile = file;
            }
        }
        return oldestFile != null && oldestFile.delete();
    }
}
