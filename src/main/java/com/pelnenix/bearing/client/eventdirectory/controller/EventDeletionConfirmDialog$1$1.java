package com.pelnenix.bearing.client.eventdirectory.controller;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.eventdirectory.event.download.EventRemovalTask;

/**
 * The deletion the confirmed dialog starts: removes the event from the device in the background,
 * then tells the dialog's listener which event is gone.
 */
class EventDeletionConfirmDialog$1$1
  extends AsyncTask<Void, Void, Void>
{
  final EventDeletionConfirmDialog$1 listener;

  EventDeletionConfirmDialog$1$1(EventDeletionConfirmDialog$1 listener) {
    this.listener = listener;
  }

  protected Void doInBackground(Void... params)
  {
    new EventRemovalTask(this.listener.dialog.lightWeightEvent.getOid()).removeEvent();
    return null;
  }

  protected void onPostExecute(Void result)
  {
    EventDeletionConfirmDialog dialog = this.listener.dialog;
    if (dialog.onDeletedListener != null) {
      dialog.onDeletedListener.onEventDeleted(dialog.lightWeightEvent);
    }
  }
}
