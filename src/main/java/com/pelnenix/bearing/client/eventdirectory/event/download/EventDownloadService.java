/*
 * A bound service that accepts download commands as Messenger messages, runs them through
 * EventDownloadManager, and sends results to registered client Messengers. Both handlers run on
 * one HandlerThread started in onCreate, so commands and responses are handled in order on that
 * thread. The service registers itself as a manager callback. Each callback wraps its details in
 * an EventDownloadResponse and posts it to responseMessenger, whose handler passes it on to every
 * client. A client receives nothing until it sends MSG_REGISTER_CLIENT with a replyTo.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * Perform event download task in a background thread
 */

public class EventDownloadService extends Service implements EventDownloadCallback {
    private static final String TAG = "EventDownloadService";

    // The looper accessed by the handlers.
    Looper serviceLooper;

    // Incoming message types
    static final int MSG_REGISTER_CLIENT = 1;
    static final int MSG_UNREGISTER_CLIENT = 2;
    /**
     * The values of these two task messages are also the request task types that
     * EventDownloadManager.executeTask switches on.
     */
    static final int MSG_PREPARE_EVENT_TASK = 3;
    static final int MSG_BIG_SYNC_TASK = 4;
    static final int MSG_PAUSE_EVENT_DOWNLOAD = 5;
    static final int MSG_CANCEL_EVENT_DOWNLOAD = 7;
    static final int MSG_PAUSE_ALL_DOWNLOAD = 6;

    /**
     * Receives commands from bound clients; onBind hands out its binder.
     */
    Messenger serviceMessenger = null;
    /**
     * The service posts responses to itself here, so sending to clients happens on the handler
     * thread rather than on a download thread.
     */
    Messenger responseMessenger = null;

    /**
     * Used only by the two handlers, which share one looper, so reads and writes happen on that
     * single thread.
     */
    ArrayList<Messenger> clients = new ArrayList<>();

    public EventDownloadService() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        serviceLooper = handlerThread.getLooper();

        serviceMessenger = new Messenger(new ServiceHandler(serviceLooper));

        responseMessenger = new Messenger(new ResponseHandler(serviceLooper));

        //register on EventDownloadManager loop
        EventDownloadManager.getInstance().addCallback(this);
    }

    @Override
    public void onDestroy() {
        // Looper.quit drops any messages still queued. Removing the callback stops the manager,
        // which outlives the service, from posting responses to this service.
        serviceLooper.quit();
        //unregister callback
        EventDownloadManager.getInstance().removeCallback(this);
    }

    /**
     * When binding to the service, we return an interface to our messenger
     * for sending messages to the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return serviceMessenger.getBinder();
    }

    @Override
    public void onDownloadProgressUpdate(int taskType, int progress, String eventOid) {
        if (responseMessenger != null) {
            //send how far we've come
            EventDownloadResponse.Builder builder = new EventDownloadResponse.Builder();
            // The inner Message's what carries the progress step; the outer message's what carries
            // the task type.
            builder.eventOid(eventOid).message(Message.obtain(null, progress));
            try {
                responseMessenger.send(Message.obtain(null, taskType, builder.build()));
            } catch (RemoteException e) {
            }
        }
    }

    @Override
    public void onDownloadCompleted(int taskType, int result, String eventOid, ArrayList<String> activities, boolean isUserInitiated) {
        // let the local application know that the event download has completed
        if (responseMessenger != null) {
            try {
                EventDownloadResponse.Builder builder = new EventDownloadResponse.Builder();
                // The list of migrated activities travels as the obj of the inner message, with
                // the result code as its what.
                builder.eventOid(eventOid).isUserInitiated(isUserInitiated)
                        .message(Message.obtain(null, result, activities));
                responseMessenger.send(Message.obtain(null, taskType, builder.build()));
            } catch (RemoteException e) {

            }
        }
    }


    @Override
    public void onDownloadFailed(int taskType, int error, String eventOid, Exception exception, boolean isUserInitiated) {
        // let the local application know that the event download has failed
        if (responseMessenger != null) {
            try {
                EventDownloadResponse.Builder builder = new EventDownloadResponse.Builder();
                // Only the error code is sent; the exception itself is not passed on to clients.
                builder.eventOid(eventOid).isUserInitiated(isUserInitiated)
                        .message(Message.obtain(null, error));
                responseMessenger.send(Message.obtain(null, taskType, builder.build()));
            } catch (RemoteException e) {

            }


        }
    }

    // Handler for incoming messages from main application thread
    class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    //register the source of this message
                    clients.add(msg.replyTo);
                    break;
                case MSG_UNREGISTER_CLIENT:
                    //stop talking to me if you want update about the event download
                    clients.remove(msg.replyTo);
                    break;
                case MSG_PAUSE_EVENT_DOWNLOAD:
                    // msg.obj must be the event oid as a String; any other type throws
                    // ClassCastException here.
                    EventDownloadManager.getInstance().pauseDownload((String) msg.obj);
                    break;
                case MSG_CANCEL_EVENT_DOWNLOAD:
                    EventDownloadManager.getInstance().cancelDownload((String) msg.obj);
                    break;
                case MSG_PAUSE_ALL_DOWNLOAD:
                    EventDownloadManager.getInstance().pauseAllDownloads();
                    break;
                case MSG_PREPARE_EVENT_TASK:
                case MSG_BIG_SYNC_TASK:
                    // Both kinds go to executeTask, which switches on the request's own task type
                    // rather than on msg.what.
                    EventDownloadManager.getInstance().executeTask((EventDownloadRequest) msg.obj);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    class ResponseHandler extends Handler {

        public ResponseHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Iterates backwards so that removing a client whose send failed does not skip the
            // next one.
            for (int i = clients.size() - 1; i >= 0; i--) {
                try {
                    // A new Message is obtained for each client because a Message that has been
                    // sent cannot be sent again.
                    clients.get(i).send(Message.obtain(null, msg.what, msg.obj));
                } catch (RemoteException e) {
                    // A client whose send throws RemoteException is dropped and gets no further
                    // responses.
                    clients.remove(i);
                }
            }
        }
    }
}
