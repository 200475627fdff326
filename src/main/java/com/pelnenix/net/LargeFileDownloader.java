package com.pelnenix.net;

import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.exception.DownloadException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;
import com.newrelic.agent.android.instrumentation.HttpInstrumentation;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads a file straight to disk and resumes incomplete downloads.
 */
@SuppressWarnings("unused")
public class LargeFileDownloader {

    private static final String TAG = "LargeFileDownloader";

    protected String _pathRemote = null;
    protected String _pathLocal = null;
    protected WeakReference<ILongRunningProcessDelegate> _delegate = null;
    protected AtomicBoolean _stop = null;

    /**
     * @param remotePath the remote url
     * @param localPath  the local file path to download to
     * @param stop       an AtomicBoolean that represents whether or not the download has been asked to stop.
     *                   the download will check this flag periodically and stop downloading if it is set to true.
     */
    public LargeFileDownloader(String remotePath, String localPath, AtomicBoolean stop) {
        this.initRemotePath(remotePath);
        this._pathLocal = localPath;
        this._stop = stop;
    }


    /**
     * allows the instance to be assosiated with a progress delegate
     *
     * @param delegate the ILongRunningProcessDelegate to use
     */
    public void setDelegate(ILongRunningProcessDelegate delegate) {
        // The delegate is held weakly, so the caller must keep its own reference or updates stop
        // silently.
        this._delegate = new WeakReference<>(delegate);
    }

    /**
     * @return the ILongRunningProcessDelegate assosiated with the downloader
     */
    public ILongRunningProcessDelegate getDelegate() {
        if (this._delegate == null) {
            return null;
        }

        return this._delegate.get();
    }

    /**
     * @return the local path to save the file to
     */
    public String getPathLocal() {
        return _pathLocal;
    }

    /**
     * @param remotePath the remote file path to download from
     * @param localPath  the local file path to download to
     */
    public LargeFileDownloader(String remotePath, String localPath) {
        this(remotePath, localPath, new AtomicBoolean());
    }

    private void initRemotePath(String _path) {

        if (StringUtility.startsWithIgnoreCase(_path, "www.")) {
            this._pathRemote = "http://" + _path;
        } else {
            this._pathRemote = _path;
        }

    }

    /**
     * Makes the file at the given path and then opens up an output stream to it.
     *
     * @param file the file to get / create to open the output stream to
     * @return the output stream, or null if there was a problem
     */
    protected FileOutputStream getOutputStream(File file) throws IOException {
        if (file == null) {
            return null;
        }

        FileManager fileManager = FileManager.getInstance();

        // The parent directory is taken from _pathLocal, not from the file argument, so both must
        // name the same path.
        if (!fileManager.ensureDirectoryExistsForFile(_pathLocal)) {
            CCLogger.warn(getClass(), "getOutputStream", "failed to generate directory for " + _pathLocal);
            return null;
        }

        FileOutputStream fos;
        if (!file.exists()) {

            if (!file.createNewFile()) {
                CCLogger.error("LargeFileDownloader: create file failed");
            }

            fos = new FileOutputStream(file);
        } else {
            // An existing file is opened in append mode so resumed bytes follow the partial data.
            fos = new FileOutputStream(file, true);
        }

        return fos;
    }

    /**
     * Attempts to download the file from the remote path.
     * @return the local path if the file was downloaded successfully
     */
    public String downloadFile() {
        // Attempt to download the file from pathRemote to pathLocal
        if (_pathLocal == null) {
            return null;
        }

        File writeFile = new File(_pathLocal);
        // The size of an existing partial file is the resume offset. It is zero when the file is
        // absent.
        long downloadedBytes = writeFile.length();

        byte data[] = new byte[16384];
        int count;
        InputStream input = null;
        OutputStream output = null;

        try {

            // If the offset is above zero, a Range header asks for only the remaining bytes.
            URLConnection conn = getConnection(_pathRemote, downloadedBytes);

            // If the server ignored the Range header and sent the whole body, the partial file is
            // emptied so the full content is not appended after it.
            if (downloadedBytes > 0 && conn instanceof HttpURLConnection
                    && ((HttpURLConnection) conn).getResponseCode() == HttpURLConnection.HTTP_OK) {
                new FileOutputStream(writeFile).close();
                downloadedBytes = 0;
            }

            // With a Range request this is the length of the remaining part, not of the whole
            // file, so the percent computed below can exceed 100 on a resume. It is -1 when the
            // length is unknown.
            int streamLength = conn.getContentLength();

            // download the file
            input = new BufferedInputStream(conn.getInputStream());
            FileOutputStream fos = null;
            try {
                fos = getOutputStream(writeFile);
            } catch (IOException e) {
                CCLogger.error(TAG, "downloadFile", String.format("encountered error in writing file to disk. file = %s. remote url = %s, Error message = %s", writeFile, _pathRemote, e.getMessage()), e);
                this.updatedDelegateWithError(e);
            }

            if (fos == null) {
                // an error occurred creating the output stream.
                return null;
            }

            output = new BufferedOutputStream(fos, 16384);

            // The stop flag is checked before each read, so a stop takes effect within one 16 KB
            // buffer.
            while (!isStopped() && ((count = input.read(data)) != -1)) {

                // Progress is reported before the count is added, so it always lags one buffer
                // behind.
                this.updatedDelegateWithPercentComplete(downloadedBytes, streamLength);

                try {
                    output.write(data, 0, count);
                } catch (Exception e) {
                    CCLogger.error(TAG, "downloadFile", String.format("encountered error in writing file to disk. file = %s. remote url = %s, Error message = %s", writeFile, _pathRemote, e.getMessage()), e);
                    this.updatedDelegateWithError(e);
                    return null;
                }
                downloadedBytes += count;
            }

            // A stopped download keeps its partial file, so a later call resumes from its length.
            if (isStopped()) {
                CCLogger.warn(TAG, "downloadFile", "stop was called on download");
                ILongRunningProcessDelegate delegate = this.getDelegate();
                if (delegate != null) {
                    delegate.processDidError("download stopped", null);
                }
                return null;
            }

        } catch (IOException e) {
            CCLogger.error(TAG, "downloadFile", String.format("encountered error downloading file = %s. remote url = %s, Error message = %s", writeFile, _pathRemote, e.getMessage()), e);
            this.updatedDelegateWithError(new DownloadException(e.getLocalizedMessage(), e));
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignore) {
                }
            }
            //close the output stream if it is open
            if (output != null) {
                try {
                    // Make sure to flush to the file before closing
                    output.flush();
                    output.close();
                } catch (IOException ignore) {
                }
            }
        }

        this.updatedDelegateWithProcessComplete();

        // downloadedBytes includes the earlier partial length, so a nonzero file counts as success
        // even if nothing new was read.
        if (downloadedBytes > 0) {
            return _pathLocal;
        } else {
            return null;
        }
    }

    /**
     * Opens a connection from the given url and returns it.  If a downloaded file at the url already
     * exists up to a certain point, this method will start the download from that point.
     *
     * @param url                    the url to open stream from
     * @param lengthOfExistingStream how many bytes downloaded already
     * @return the url connection if one was made, will never be null
     * @throws IOException if there is an issue with the url
     */
    protected URLConnection getConnection(String url, long lengthOfExistingStream) throws IOException {

        // The connection is cast to HttpURLConnection, so non-HTTP URLs fail here with a
        // ClassCastException.
        HttpURLConnection ulrc = (HttpURLConnection) HttpInstrumentation.openConnection(new URL(url).openConnection());

        ulrc.setConnectTimeout(15000);
        ulrc.setReadTimeout(15000);

        String userAgent = WebServiceClientHelper.getInstance().userAgent();
        ulrc.setRequestProperty("User-Agent", userAgent);

        ulrc.setRequestProperty("PelneNix-Release", HttpHeaders.PELNENIX_RELEASE_VALUE);


        String udid = WebServiceClientHelper.getInstance().getDeviceUdid();

        if (udid != null) {
            ulrc.setRequestProperty("Udid", udid);
        }

        ulrc.setRequestMethod("GET");

        if (lengthOfExistingStream > 0) {
            //Allows resuming a partial download
            ulrc.setRequestProperty("Range", "bytes=" + lengthOfExistingStream + "-");
        }
        ulrc.connect();
        return ulrc;
    }

    /**
     * causes the delegate to update the percentage complete
     *
     * @param downloadedBytes bytes downloaded so far
     * @param streamLength    the size in bytes of the url stream (and new file)
     */
    protected void updatedDelegateWithPercentComplete(long downloadedBytes, int streamLength) {

        if (this._delegate == null) {
            return;
        }

        // For example, 4096 of 16384 bytes gives 25. If streamLength is 0 the result is infinite
        // or NaN, and the int cast turns it into the maximum int or 0.
        float percentComplete = (float) downloadedBytes / (float) streamLength;
        percentComplete *= 100;
        this.updatedDelegateWithPercentComplete((int) percentComplete);
    }

    /**
     * @param percent percentage completed
     */
    protected void updatedDelegateWithPercentComplete(int percent) {

        ILongRunningProcessDelegate delegate = this.getDelegate();

        if (delegate == null) {
            return;
        }

        delegate.processDidUpdateToPercentComplete(percent);
    }

    /**
     * Causes the delegate to update to notify that the download has completed
     */
    protected void updatedDelegateWithProcessComplete() {
        ILongRunningProcessDelegate delegate = this.getDelegate();

        if (delegate == null) {
            return;
        }

        delegate.processDidComplete(this);
    }


    protected void updatedDelegateWithError(Exception e) {
        ILongRunningProcessDelegate delegate = this.getDelegate();

        if (delegate == null) {
            return;
        }

        String error = e != null ? e.getLocalizedMessage() : "Exception downloading file";
        delegate.processDidError(error, e);
    }

    /**
     * @return true if download should be stopped, false if not
     */
    public boolean isStopped() {
        // _stop is shared with the caller, so another thread can set it to end the download.
        return this._stop.get();
    }

    /**
     * Marks the downloader as stopped without having to wait for a thread to terminate
     */
    public void stop() {
        this._stop.set(true);
    }

}
