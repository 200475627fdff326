package com.pelnenix.bearing.client.util.file;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.StatFs;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/***************************************************************//**
 *  FileManager - Utility class to assist in File management
 ******************************************************************/
public class FileManager {

    /***************************************************************************************
     *  Constants
     **************************************************************************************/
    private static final String TAG = FileManager.class.getSimpleName();

    /***************************************************************************************
     *  Instance constants
     **************************************************************************************/
    final int SIXTY_FOUR_K_BYTES            = 65536;
    /**
     * 1 MB threshold: smaller single entries report only 0 and 100.
     */
    final long MIN_FILE_SIZE_FOR_UPDATES    = (1024 * 1024);

    /***************************************************************************************
     *  Singleton and instance vars
     **************************************************************************************/
    private static FileManager instance;

    private boolean _externalStorageAvailable = false;
    private boolean _externalStorageWriteable = false;

    /***************************************************************************************
     *  Class Method initialization
     **************************************************************************************/
    private static void initializeClass()
    {
        if (instance == null)
        {
            instance = new FileManager();
        }
    }

    /***************************************************************************************
     *  Private Constructor
     **************************************************************************************/
    private FileManager()
    {
        // Sets both flags from the current mount state; later mount changes are not seen until
        // checkExternalStorage runs again.
        checkExternalStorage();
    }

    /***************************************************************************************
     *  Class Method
     **************************************************************************************/
    public static FileManager getInstance()
    {
        return instance;
    }

    public boolean getExternalStorageAvailable()
    {
        return _externalStorageAvailable;
    }

    public void checkExternalStorage()
    {
        String state = Environment.getExternalStorageState();

        // if external storage available
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            _externalStorageWriteable   = true;
            _externalStorageAvailable   = true;
        }
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
        {
            // read only access
            _externalStorageAvailable   = true;
            _externalStorageWriteable   = false;
        }
        else
        {
            _externalStorageWriteable   = false;
            _externalStorageAvailable   = false;
        }
    }

    /**
     * Unpack ZIP Archive
     * @param fromZipFilePath
     * @param toFolderPath
     * @return
     */
    public String unzipZipArchiveFromPathToPath(String fromZipFilePath, String toFolderPath, boolean overwriteExisting)
    {
        return unzipZipArchiveFromPathToPath(fromZipFilePath, toFolderPath, overwriteExisting, null);
    }

    /**
     * Unpack ZIP Archive and provide feedback via callback delegate
     * @param fromZipFilePath
     * @param toFolderPath
     * @param delegate
     * @return
     */
    public String unzipZipArchiveFromPathToPath(String fromZipFilePath, String toFolderPath, boolean overwriteExisting, ILongRunningProcessDelegate delegate)
    {
        return unzipZipArchiveFromPathToPathWithTargetFilename(fromZipFilePath, toFolderPath,null, overwriteExisting, delegate);
    }

    /**
     * unzip zip archive from path to path with a new rootFolder name.
     * @param fromZipFilePath
     * @param toFolderPath
     * @param targetFilename
     * @return
     */
    public String unzipZipArchiveFromPathToPathWithTargetFilename(String fromZipFilePath, String toFolderPath, String targetFilename)
    {
        return unzipZipArchiveFromPathToPathWithTargetFilename(fromZipFilePath, toFolderPath, targetFilename, false);
    }

    /**
     * unzip zip archive from path to path with a new rootFolder name, optionally overwriting existing files.
     * @param fromZipFilePath
     * @param toFolderPath
     * @param targetFilename
     * @param overwriteExisting
     * @return
     */
    public String unzipZipArchiveFromPathToPathWithTargetFilename(String fromZipFilePath, String toFolderPath, String targetFilename, boolean overwriteExisting)
    {
        return unzipZipArchiveFromPathToPathWithTargetFilename(fromZipFilePath, toFolderPath, targetFilename, overwriteExisting, null);
    }

    //To select the apporpiate zipStream for the given file path whether it is stored on the device itself or in the assets folder.
    protected ZipInputStream getZipInputStream(String filePath ) throws IOException {
        ZipInputStream zis = null;

        if (fileExistsAtBundlePath(filePath)){
            //the target zip file is in the apk assets.
            Context context = ApplicationDelegate.getContext();
            zis = new ZipInputStream(new BufferedInputStream(context.getAssets().open(filePath)));
        } else {
            //the zip exists in the filesystem.
            zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(filePath)));
        }
        return zis;
    }

    /**
     * Unpack ZIP Archive from specified path into specified folder and rename extracted contents.
     * @param fromZipFilePath Path of the zip file to unzip from.
     * @param toFolderPath Path to place the contents.
     * @param targetFilename name to rename to (can be null to defaul to filename in the archive).
     * @param overwriteExisting Boolean to determine whether or not to overwrite existing files.
     * @return name of the last extracted entry (or null if it failed).
     */
    public String unzipZipArchiveFromPathToPathWithTargetFilename(String fromZipFilePath, String toFolderPath, String targetFilename, boolean overwriteExisting, ILongRunningProcessDelegate delegate)
    {
        // Any path not under the app storage root that opens as an asset is read from the APK;
        // everything else is opened as a real file.
        if (fileExistsAtBundlePath(fromZipFilePath)){
            //the target zip file is in the apk assets.
            return unzipBundledZipArchive(fromZipFilePath,toFolderPath,targetFilename,overwriteExisting,delegate);
        } else {
            //the zip exists in the filesystem.
            return unzipFilesystemZipArchive(fromZipFilePath,toFolderPath,targetFilename,overwriteExisting,delegate);
        }
    }

    /**
     * Called by unzipZipArchiveFromPathToPathWithTargetFilename in the case of trying to unzip a file on the filesystem.
     * Do not call directly. Handy utility method to cut down on the size of the encompassing method.
     * @param fromZipFilePath
     * @param toFolderPath
     * @param targetFilename
     * @param overwriteExisting
     * @param delegate
     * @return
     */
    private String unzipFilesystemZipArchive(String fromZipFilePath, String toFolderPath, String targetFilename, boolean overwriteExisting, ILongRunningProcessDelegate delegate){
        if(fromZipFilePath == null || toFolderPath == null) {
            return null;
        }

        if (delegate != null)
        {
            delegate.processDidUpdateToPercentComplete(0);
        }

        ZipFile zipFile = null;
        String newName = null;
        InputStream istream = null;
        OutputStream output = null;
        try
        {
            // Open the ZIP file
            zipFile = new ZipFile(fromZipFilePath);
            int entryCount = zipFile.size();
            int count = 0;

            // Iterate over entries ..
            for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements();)
            {
                ZipEntry entry          = entries.nextElement();
                final long entrySize    = entry.getSize();
                long idx                = 0L;

                // use the targetFilename if there's only 1 entry (a file d/l in an update)
                if (entryCount == 1 && targetFilename != null)
                {
                    newName = targetFilename;
                }
                else
                {
                    newName = entry.getName();
                }

                // create a file object based on the new name
                File outputFile = new File(toFolderPath, newName);
                // Checked before any directory or file is created, so nothing is written for an
                // entry that resolves outside toFolderPath.
                ensureInsideFolder(toFolderPath, outputFile);

                // if item not a directory ...
                if (!entry.isDirectory())
                {
                    // create leader path, if needed ...
                    outputFile.getParentFile().mkdirs();

                    // Without deleting first, createNewFile fails on an existing file; the stream
                    // below still truncates and rewrites it, so the failure is only logged.
                    if (overwriteExisting) {
                        outputFile.delete();    // delete the old file.
                    }

                    // create the output file to be extracted to
                    if (!outputFile.createNewFile())
                    {
                        CCLogger.error(getClass(), null, "failed to create output file.  Does it exist already?");
                    }

                    // Open the input and output streams
                    istream = zipFile.getInputStream(entry);
                    output  = new FileOutputStream(outputFile);

                    byte[] byteBuffer = new byte[4096];
                    int readLength;
                    // idx counts bytes of the current entry only; it restarts at 0 for each entry.
                    while ((readLength = istream.read(byteBuffer)) != -1) {
                        idx += readLength;
                        output.write(byteBuffer, 0, readLength);

                        //tell the delegate that we have progressed (so we can communicate with the user about progress)
                        if (entryCount == 1 && entrySize > MIN_FILE_SIZE_FOR_UPDATES && delegate != null && (idx % SIXTY_FOUR_K_BYTES == 0)) {
                            // Example: 3 MB read of a 6 MB entry gives ceil(50.0) = 50.
                            delegate.processDidUpdateToPercentComplete((int) Math.ceil(((float)idx / (float)entrySize) * 100.00f));
                        }
                    }

                    output.close();
                    istream.close();

                    count++;

                    // report progress by entries extracted
                    if (delegate != null)
                    {
                        // Counts files only; directory entries are in entryCount but never
                        // increment count, so the last report can stay below 100 until the
                        // explicit 100 after the loop.
                        updateDelegate(delegate, count, entryCount);
                    }
                }
                else
                {
                    // create the directory to be extracted to, including any necessary full paths
                    String dirPath = StringUtility.stringByAddingPathComponent(toFolderPath, newName);

                    File dir = new File(dirPath);
                    ensureInsideFolder(toFolderPath, dir);
                    // An existing directory is left alone either way, because isDirectory below is
                    // already true for it.
                    if (!dir.exists() || (dir.exists() && overwriteExisting))
                    {
                        if (!dir.isDirectory())
                        {
                            dir.mkdirs();
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            CCLogger.error(TAG, "unzipFilesystemZipArchive", String.format("Error - failed to unpack file. fromZipFilePath = %s, toFolderPath = %s, targetFilename = %s, overwriteExisting = %s, delegate = %s. Error message = %s", fromZipFilePath, toFolderPath, targetFilename, overwriteExisting, delegate, e.getLocalizedMessage()), e);
            if (delegate != null)
            {
                // Progress is forced to 100 before the error so a progress display can finish.
                delegate.processDidUpdateToPercentComplete(100);
                delegate.processDidError(String.format("Error unpacking file %s", fromZipFilePath), e);
            }

            // Null signals failure; files already extracted stay on disk.
            return null;
        }
        finally
        {
            try
            {
                if (istream != null) {
                    istream.close();
                }

                if (output != null) {
                    output.close();
                }

                if (zipFile != null) {
                    zipFile.close();
                }
            }
            catch (IOException e)
            {
                CCLogger.error(TAG, "unzipFilesystemZipArchive", "failed to close InputStream, OutputStream, or ZipFile");
            }
        }

        if (delegate != null)
        {
            delegate.processDidUpdateToPercentComplete(100);
            delegate.processDidComplete(this);
        }

        return newName;
    }

    /**
     * Called by unzipZipArchiveFromPathToPathWithTargetFilename when the zip file exists at a bundle path. This function
     * takes a pseudo file path bundle resource and extracts it as if it were a file on the filesystem.
     * Do not call this method directly. It is only here to cut down on the length of the other method.
     * @param fromZipFilePath path of the zipFile to unzip.
     * @param toFolderPath Path of the folder to write to
     * @param targetFilename name of the output file.
     * @param overwriteExisting Boolean denoting whether or not we are overwriting files.
     * @param delegate process delegate to report progress to.
     * @return
     */
    private String unzipBundledZipArchive(String fromZipFilePath, String toFolderPath, String targetFilename, boolean overwriteExisting, ILongRunningProcessDelegate delegate){
        String newName = null;

        if(fromZipFilePath == null || toFolderPath == null) {
            return newName;
        }

        if (delegate != null)
        {
            delegate.processDidUpdateToPercentComplete(0);
        }

        try {
            ZipInputStream zis = getZipInputStream(fromZipFilePath);

            // The entries are counted on a separate stream first, so the target name replaces
            // the entry name only when the archive holds a single entry.
            boolean singleEntryUnzip = countZipEntries(fromZipFilePath) == 1;

            //iterate over the ZipEntries in the ZipInputStream.
            for (ZipEntry ze; (ze = zis.getNextEntry()) != null; ) {
                // Streamed entries often report -1 until read, which keeps them below
                // MIN_FILE_SIZE_FOR_UPDATES and so sends no byte-level progress.
                final long entrySize    = ze.getSize();
                long idx                = 0L;
                // use the targetFilename if there's only 1 entry (a file d/l in an update)
                if (singleEntryUnzip == true && targetFilename != null) {
                    newName = targetFilename;
                } else {
                    newName = ze.getName();
                }

                // create a file object based on the new name
                File outputFile = new File(toFolderPath, newName);
                ensureInsideFolder(toFolderPath, outputFile);

                // if item not a directory ...
                if (!ze.isDirectory()) {
                    // create leader path, if needed ...
                    outputFile.getParentFile().mkdirs();

                    if (overwriteExisting) {
                        outputFile.delete();    // delete the old file.
                    }

                    // create the output file to be extracted to
                    if (!outputFile.createNewFile()) {
                        CCLogger.error(TAG, "unzipBundledZipArchive", String.format("Error - failed to create output file.  Does it exist already?. outFile = %s", outputFile));
                    }

                    // Open the output stream
                    OutputStream output = new FileOutputStream(outputFile);

                    byte[] byteBuffer = new byte[32768];
                    int readLength;
                    while ((readLength = zis.read(byteBuffer)) > 0) {
                        output.write(byteBuffer, 0, readLength);
                        if(delegate != null && entrySize > MIN_FILE_SIZE_FOR_UPDATES){
                            idx += readLength;
                            // tell the delegate that we have progressed (so we can communicate with the user about progress)
                            if (singleEntryUnzip && (idx % SIXTY_FOUR_K_BYTES) == 0) {
                                delegate.processDidUpdateToPercentComplete((int) Math.ceil(((float) idx / (float) entrySize) * 100.00f));
                            }
                        }
                    }
                    output.close();
                } else {
                    // create the directory to be extracted to, including any necessary full paths
                    String dirPath = StringUtility.stringByAddingPathComponent(toFolderPath, newName);

                    File dir = new File(dirPath);
                    ensureInsideFolder(toFolderPath, dir);
                    if (!dir.exists() || (dir.exists() && overwriteExisting)) {
                        if (!dir.isDirectory()) {
                            dir.mkdirs();
                        }
                    }
                }
            }
            //close the input stream
            zis.close();

        } catch (IOException | NullPointerException ex) {
            CCLogger.error(TAG, "unzipBundledZipArchive", String.format("Error unzipping file. fromZipFilePath = %s, toFolderPath = %s, outFileName = %s, targetFilename = %s, overwriteExisting = %s, delegate = %s. Error message = %s", fromZipFilePath, toFolderPath, newName, targetFilename, overwriteExisting, delegate, ex.getLocalizedMessage()), ex);
            if (delegate != null) {
                delegate.processDidUpdateToPercentComplete(100);
                delegate.processDidError(String.format("Error unpacking file %s", fromZipFilePath), ex);
            }
            return null;
        }

        // Reached only on success.
        if (delegate != null) {
            delegate.processDidUpdateToPercentComplete(100);
            delegate.processDidComplete(this);
        }

        return newName;
    }

    private int countZipEntries(String filePath) throws IOException
    {
        ZipInputStream countStream = getZipInputStream(filePath);
        int count = 0;
        try {
            while (countStream.getNextEntry() != null) {
                count++;
            }
        } finally {
            countStream.close();
        }
        return count;
    }

    /**
     * Make sure an extracted entry resolves to a location within the destination folder.
     * @param folderPath destination folder
     * @param file resolved entry location
     * @throws IOException if the entry resolves outside the destination folder
     */
    private static void ensureInsideFolder(String folderPath, File file) throws IOException
    {
        // Both sides are canonicalised so "..", "." and symbolic links are resolved before
        // comparing; entries such as "../x" fail here instead of being written outside the folder.
        String base = new File(folderPath, ".").getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        // The separator is appended before the prefix test so a sibling such as "/data/out2" is
        // not accepted as inside "/data/out"; the folder itself still passes through the equality
        // test.
        if (!target.equals(base) && !target.startsWith(prefix))
        {
            // Throwing IOException lands in the caller's catch block, so one escaping entry stops
            // the whole extraction rather than just being skipped.
            throw new IOException("Zip entry is outside of the target folder: " + file.getPath());
        }
    }

    /**
     * Update the delegate to indicate the progress
     *
     * @param delegate
     * @param toBeDone
     * @param total
     */
    private void updateDelegate(ILongRunningProcessDelegate delegate, int toBeDone, int total)
    {
        // total is never 0 here because this only runs after an entry was counted; e.g. 1 of 3
        // gives 33.33, rounded up to 34.
        float percentComplete = ((float)toBeDone / (float)total) * 100.00f;

        int percentWhole = (int)Math.ceil(percentComplete);

        delegate.processDidUpdateToPercentComplete(percentWhole);
    }

    /**
     * Copy a file from one location to another (a directory source only creates the target directory)
     *
     * @param fromFilePath      the path of the origon of files to copy
     * @param toFilePath        the path of the destination of files to copy
     * @return                  true if any bytes were copied
     */
    public static boolean copy(String fromFilePath, String toFilePath) throws IOException
    {
        File fromFile = new File(fromFilePath);
        File toFile = new File(toFilePath);

        return copy(fromFile, toFile) > 0;
    }

    /**
     * Copy a file from one location to another (a directory source only creates the target directory)
     *
     * @param fromFile      the origon of files to copy
     * @param toFile        the destination of files to copy
     * @return              the number of bytes copied
     */
    public static int copy(File fromFile, File toFile) throws IOException
    {
        if(fromFile == null || toFile == null) {
            return 0;
        }

        InputStream in = null;
        OutputStream out = null;

        try
        {
            int totalBytes = 0;

            if (!fromFile.exists()) {return 0;}

            String inPath   = toFile.getPath();
            String inFile   = toFile.getName();

            // mkdirs then delete clears an empty file or directory at the destination and leaves
            // its parent folders created; a non-empty directory is not removed.
            toFile.mkdirs();
            toFile.delete();

            // if folder object ...
            if (fromFile.isDirectory())
            {
                // append file name to path
                String newPath = StringUtility.stringByAddingPathComponent(inPath, inFile);
                File file = new File(newPath);
                if (!file.exists()) {
                    if (!file.mkdirs()) {
                        CCLogger.error(TAG, "copy", "FileManager failed to make output path directory");
                    }
                }
            }

            // Write the actual file
            else
            {
                // input stream from source file
                in = new FileInputStream(fromFile);

                // output file
                out = new FileOutputStream(toFile);

                // transfer bytes from the input file into the destination file
                byte[] buffer = new byte[16384];
                int size;

                while ((size = in.read(buffer, 0, buffer.length)) > 0)
                {
                    totalBytes += size;
                    out.write(buffer, 0, size);
                }

                // Cleanup
                out.flush();
            }

            // Cleanup (because an exception may have occurred before now, it should stay down below)
            try
            {
                if (out != null) {out.close();}
                if (in != null) {in.close();}

                in = null;
                out = null;
            }
            catch (IOException e)
            {
                // don't need to worry about these
            }

            // A directory source returns 0, so the String overload reports false for it.
            return totalBytes;
        }
        catch (IOException ioE)
        {
            CCLogger.error(TAG, "copy", String.format("Error copying file. fromFile = %s, toFile = %s. Error message = %s", fromFile, toFile, ioE.getLocalizedMessage()), ioE);
            // A partly written destination is removed before the exception is rethrown.
            if (toFile.exists())
            {
                toFile.delete();
            }
            throw ioE;
        }
        finally
        {
            try
            {
                if (out != null) {out.close();}
                if (in != null) {in.close();}
            }
            catch (IOException ioE)
            {

            }
        }
    }

    /**
     * Copies all files in oldLocation to newLocation.
     * @throws IOException
     */
    public static void copyDirectoryOneLocationToAnotherLocation(File sourceLocation , File targetLocation)
            throws IOException
    {

        if (sourceLocation.isDirectory())
        {
            if (!targetLocation.exists())
            {
                // mkdir creates only the last level, so targetLocation's parent must already
                // exist.
                targetLocation.mkdir();
            }

            String[] children = sourceLocation.list();
            // Counts through a fresh listFiles() each pass while indexing the earlier list(); both
            // are assumed to match in length.
            for (int i=0; i<sourceLocation.listFiles().length; i++)
            {

                copyDirectoryOneLocationToAnotherLocation(new File(sourceLocation, children[i]), new File(targetLocation, children[i]));
            }
        }
        else
        {

            InputStream in = new FileInputStream(sourceLocation);
            OutputStream  out = new FileOutputStream(targetLocation);

            // Copy the bits from instream to outstream
            byte[] buf = new byte[1024];
            int len = 0;
            while ((len = in.read(buf)) > 0)
            {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        }
    }

    /**
     * Copy a bundle file to the internal/external storage location
     *
     * @param bundlePath              the source path
     * @param toFile                directory and file name on internal/external storage
     */
    public static void copyFromBundle(String bundlePath, String toFile) throws IOException
    {
        // Get the bundle's AssetManager object
        Context context = ApplicationDelegate.getContext();
        AssetManager mgr = context.getAssets();
        InputStream in = mgr.open(bundlePath);

        OutputStream out = new FileOutputStream(toFile);

        // Read from in and write to out
        byte[] buf = new byte[16384];
        int len = 0;
        while ((len = in.read(buf)) > 0)
        {
            out.write(buf, 0, len);
        }

        // Clean up
        out.flush();
        out.close();
        in.close();
    }

    public static String getAppInternalStorageRoot()
    {
        return ApplicationDelegate.getContext().getApplicationInfo().dataDir;
    }

    public static String getAppSDCardRoot()
    {
        return Environment.getExternalStorageDirectory().toString() + getAppDataLocalSubdir();
    }

    public static String getAppDataLocalSubdir()
    {
        return "/Android/data/" + ApplicationDelegate.getContext().getPackageName();
    }

    public static String getAssetAbsolutePath()
    {
        return FileManager.getAppAbsoluteStoragePath() + "/assets/";
    }

    public static String getAppAbsoluteStoragePath()
    {
        FileManager fileManager = FileManager.getInstance();
        // Any mounted external storage, even read-only, selects the SD card root.
        if (fileManager.getExternalStorageAvailable())
        {
            return getAppSDCardRoot();
        }
        return getAppInternalStorageRoot();
    }

    public static String getEventAssetAbsolutePath(String eventOid)
    {
        return StringUtility.stringByAddingPathComponent(getAssetAbsolutePath(), "events/" + eventOid + "/");
    }
    
    public static String getEventAssetAbsolutePath()
    {
        return StringUtility.stringByAddingPathComponent(getAssetAbsolutePath(), "events/" + Event.getSelectedEventOid() + "/");
    }

    /**
     * Get Temp Absolute Directory (de-couple for testing)
     * @return
     */
    static File getTempAbsoluteDir()
    {
        File cacheDir = ApplicationDelegate.getContext().getExternalCacheDir();
        if (cacheDir == null)
        {
            cacheDir = ApplicationDelegate.getContext().getCacheDir();
        }
        
        return cacheDir;
    }
    
    /**
     * Get Temp Absolute Path
     * @return
     */
    public static String getTempAbsolutePath()
    {
        File baseDir = getTempAbsoluteDir();
        return baseDir.getAbsoluteFile() + "/tmp/";
    }

    /**
     * Is path a bundle path (i.e., we don't know the native path).  This allows for the bundle pathing
     * structure to be maintained even if the actual bundle location changes.
     *
     * @param path      the path to check if this is a bundle path
     * @return          true if this is a bundle path
     */
    public static boolean isBundlePath(String path)
    {
        if (path == null)
        {
            return false;
        }

        // if path does not start with our expected storage location, it must be a bundle path
        return !path.startsWith(getAppAbsoluteStoragePath());
    }


    /**
     * Does the file or folder exist at path
     *
     * @param path      the file path
     * @return          true if exists
     */
    public static boolean fileExistsAtBundlePath(String path)
    {
        if (isBundlePath(path))
        {
            InputStream in = null;
            boolean notNullValue = false;
            try
            {
                Context context = ApplicationDelegate.getContext();
                AssetManager mgr = context.getAssets();
                in = mgr.open(path);

                // AssetManager.open throws on a missing asset, so reaching here with a stream
                // means the asset exists.
                if (in != null)
                {
                    notNullValue = true;
                }

            } catch (IOException e)
            {
                CCLogger.warn("FileManager:fileExistsAtBundlePath failed to open " + path);
            }
            finally
            {
                if (in != null)
                {
                    try
                    {
                        in.close();
                    }
                    catch (IOException e)
                    {
                        CCLogger.error("FileManager:encountered exception while tyring to close input stream. " + e.getMessage());
                    }
                }
            }

            // it is open, and closed, thus it exists
            return notNullValue;
        }

        // Files under the storage root always report false, even when present.
        return false;
    }

    /**
     * Delete the file or directory (recursively) at path
     * @param path
     */
    public static boolean deletePath(String path)
    {
        CCLogger.warn(TAG, "deletePath", "deleting " + path);
        return deletePath(new File(path));
    }

    public static boolean deletePath(File fileOrDirectory)
    {
        if (fileOrDirectory.isDirectory())
        {
            // list() can return null on an unreadable directory, which would throw here.
            for (String child : fileOrDirectory.list())
            {
                // Stops at the first failure, leaving the rest of the tree in place.
                if (!deletePath(new File(fileOrDirectory, child)))
                    return false;
            }
        }
        return fileOrDirectory.delete();
    }

    /**
     * Gets directory for the file
     *
     * @param filePath
     * @return
     */
    public String directoryForFile(String filePath)
    {
        String fileDir = null;

        if (filePath == null)
        {
            return fileDir;
        }

        // Only '/' is recognised; a path without one yields null, so ensureDirectoryExistsForFile
        // returns false.
        int posOfLastSlash = filePath.lastIndexOf('/');
        if ( posOfLastSlash == -1 )
        {
            return null;
        }

        fileDir = filePath.substring(0,posOfLastSlash);
        return fileDir;
    }

    /**
     * Does directory exist for file (this will create it if not)
     *
     * @param filePath
     * @return
     */
    public boolean ensureDirectoryExistsForFile(String filePath)
    {
        if (filePath == null)
        {
            return false;
        }

        String fileDir = directoryForFile(filePath);
        File file = null;

        if (fileDir != null)
        {
            file = new File(fileDir);
        }

        boolean exists = false;
        if (file != null && file.exists())
        {
            exists = true;
        }

        if (!exists && file != null)
        {
            return file.mkdirs();
        }

        return exists;
    }


    /**
     * Moves a file to a new path, keeping a backup of any existing destination until the move succeeds
     *
     * @param fromFilePath
     * @param toFilePath
     * @return
     */
    public boolean moveFileSafely(String fromFilePath, String toFilePath)
    {
        boolean success = false;
        if (fromFilePath == null || toFilePath == null)
        {
            return success;
        }

        boolean backupMade = false;
        File source = new File(fromFilePath);

        if(!source.exists())
            return success;

        File destination = new File(toFilePath);
        File backup = new File(toFilePath + ".bak");

        if (destination.exists())
        {
            // If rename fails the old destination stays where it is, and mkdirs below returns
            // false because the path exists, so the move stops.
            backupMade = destination.renameTo(backup);
        }

        // mkdirs creates the parents and the destination itself; false also means the destination
        // already existed.
        success = destination.mkdirs();
        if (!success) {
            return success;
        }

        //mkdirs created the destination itself as a directory; remove it so the source can be renamed into place
        if(destination.exists() && destination.isDirectory()){
            if (!destination.delete()){
                CCLogger.error("FileManager:moveFileSafely failed to delete file that was found to be directory");
            }
        }

        if(success) {
            success = source.renameTo(destination);

            if ( !success )
            {
                CCLogger.error(TAG, "moveFileSafely: ", String.format("failed to move from %s to %s", source, destination));
            }
        }

        if (success)
        {
            // A backup directory is removed recursively; a plain backup file only if it was made
            // here.
            if (backup.isDirectory())
            {
                deleteDirectory(backup);
            }
            else if (backupMade && !backup.delete()) {
                CCLogger.error("FileManager failed to delete backup file");
            }
        }
        else
        {
            // On failure the original destination is restored from the backup.
            if (backupMade && !backup.renameTo(destination))
            {
                CCLogger.error("FileManager failed to rename backup file");
            }
        }

        return success;
    }

    /**
     * Delete the directory AND all files and subdirectories contained within (a form of hard File.delete()).
     * @param directory
     * @return true if the directory itself was deleted
     */
    public boolean deleteDirectory( File directory )
    {
        if (directory == null)
        {
            return false;
        }

        File[] files = directory.listFiles();
        if (files != null)
        {
            for (File f : files)
            {
                if (f.isDirectory())
                {
                    deleteDirectory(f);
                }
                else if (!f.delete())
                {
                    CCLogger.error("FileManager failed to delete files in directory at path " + directory.getAbsolutePath());
                }
            }
        }
        else
        {
            // listFiles can return null; rename and delete the directory directly
            final File to = new File(directory.getAbsolutePath() + System.currentTimeMillis());
            directory.renameTo(to);
            return to.delete();

        }

        // rename to a unique name before deleting
        final File to = new File(directory.getAbsolutePath() + System.currentTimeMillis());
        directory.renameTo(to);
        return to.delete();
    }

    /**
     * Check to see if at the specified path there is more than 1 megabyte of available space.
     * @param path
     * @return
     */
    public boolean pathHasFreeSpace(String path){
        File file = new File(path);
        if(file.exists() == false){
            //the path does not exist so quit checking
            return false;
        }
        StatFs stat = new StatFs(path);
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // Integer division floors to whole megabytes, so this needs at least 2 MB free; e.g. 1.9
        // MB gives 1 and returns false.
        if(((blockSize * availableBlocks) / (1024*1024)) > 1){
            return true;
        }

        return false;
    }

    /***************************************************************************************
     *  Class initialization
     **************************************************************************************/
    static {
        // The singleton is created when the class loads, so getInstance never returns null;
        // storage state is checked only then unless checkExternalStorage is called again.
        FileManager.initializeClass();
    }

}
