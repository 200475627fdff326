/*
 * Adapts a MessagingModel into a chat-style list where each message uses one of two layouts.
 * getItemViewType reads the message's type value, and getView compares it with the type stored in
 * the recycled view's holder. If they differ, the layout is inflated and bound again. Sender rows
 * get a grey bubble with a large left padding and an avatar. Receiver rows get a blue bubble with
 * a large right padding. The model is replaced through setModel, which triggers a full refresh.
 * Without a model, the adapter reports no items and is empty.
 */
package com.pelnenix.bearing.client.eventguide.messaging.view.adapter;

import android.content.Context;
import android.support.annotation.DimenRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.messaging.model.Message;
import com.pelnenix.bearing.client.eventguide.messaging.model.MessagingModel;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.RoundedLoadableImageView;
import com.pelnenix.view.StyledTextView;

import java.lang.ref.WeakReference;
import java.util.Date;

import org.json.JSONException;

public class MessagingAdapter extends ADataSourceAdapter{

  // Module Variables
  private static String TAG = "MessagingAdapter";

  // CONSTANTS
  private static final int RECEIVER = Message.Type.SENT.getVal();
  /**
   * The constants are crossed over: a message of type SENT is shown with the receiver layout, and
   * one of type RECEIVED with the sender layout.
   */
  private static final int SENDER = Message.Type.RECEIVED.getVal();

  // UI Variables
  private WeakReference<Context> contextRef;
  private LayoutInflater inflater;

  // Data Variables
  private MessagingModel model;

  // Avatar
  private ILoadable senderLoadable;

  public MessagingAdapter(Context context,ILoadable senderLoadable){
    super();
    inflater = LayoutInflater.from(context);
    // Only a weak reference to the context is kept, so the holders' dimension lookups fail softly
    // once the context has been collected.
    contextRef = new WeakReference<>(context);
    this.senderLoadable = senderLoadable;
  }

  public void setModel(MessagingModel model) {
    this.model = model;
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {

    int count = 0;
    if(model == null)
      return count;

    count = model.getCount();

    return count;
  }

  /**
   * Returns the item at a specific position in the data.
   *
   * @param position The index position in the data
   * @return Object The object at the specified position
   */
  @Override
  public Object getItem(int position) {
    if(model == null)
      return null;

    return model.getItem(position);
  }

  @Override
  public int getItemViewType(int position) {
    int viewType;
    Message item = (Message) getItem(position);
    if(item!=null){
      viewType = item.getType().getVal();
    }else{
      // A position with no item falls back to the sender layout.
      viewType = SENDER;
    }
    return viewType;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    MessageViewHolder holder;
    int viewType = getItemViewType(position);

    //inflate the the layout if we can't reuse the (convertView)
    if(view == null || ((MessageViewHolder) view.getTag()).getViewType() != viewType){
      //inflate the layout
      if (viewType == SENDER){
        view = inflater.inflate(R.layout.list_item_message_sender, parent, false);
        holder = new SenderViewHolder();
      }else{
        view = inflater.inflate(R.layout.list_item_message_receiver, parent, false);
        holder = new ReceiverViewHolder();
      }
      // The holder must be bound and attached as the tag before reuse, because the reuse check
      // above reads its view type from the tag.
      holder.bind(view);
      view.setTag(holder);
    }else{
      //get the view holder for the reused view
      holder = (MessageViewHolder)view.getTag();
    }

    //load the data
    Object item = getItem(position);
    if (item instanceof Message){
      loadView(holder, (Message) item,position);
    }

    return view;
  }

  /**
   * On a JSONException from the message getters, both texts are cleared so a recycled row never
   * shows the previous message's content.
   */
  private void loadView(MessageViewHolder holder, Message message, int position) {
    if(holder == null || message == null) {
      CCLogger.log(TAG, "loadView", "Unable to load view, holder = " + holder + ", message = "
          + message);
      return;
    }else if(message != null) {

      try{
        //load the message text to the view
        holder.messageText.setText(message.getText());
        holder.messageText.setTextIsSelectable(true);

        //load the date/time to the view
        long msTime = message.getSendDate();
        // The send date is used as milliseconds since the epoch.
        Date cal = new Date(msTime);
        String dateTime = DateUtility.MESSAGE_DATE_FORMATTER.format(cal);
        holder.extraMessageText.setText(dateTime);
      }catch(JSONException e){
        CCLogger.error(TAG, "loadView", "", e);
        holder.messageText.setText("");
        holder.extraMessageText.setText("");
      }
    }
  }

  @Override
  public int getViewTypeCount() {
    return super.getViewTypeCount() + 1;
  }

  @Override
  public boolean isEmpty() {
    boolean isEmpty = true;
    if(model != null && model.getCount() != 0){
      isEmpty = false;
    }
    return isEmpty;
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  abstract class MessageViewHolder{
    int viewType;
    StyledTextView messageText,extraMessageText;
    int small,large;

    MessageViewHolder(int viewType){
      this.viewType = viewType;
      large = convertDpToPixels(R.dimen.padding_message_large);
      small = convertDpToPixels(R.dimen.padding_message_small);
    }

    void bind(View view){
      messageText = (StyledTextView)view.findViewById(R.id.message);
      extraMessageText = (StyledTextView) view.findViewById(R.id.extra_message);
    }

    int getViewType(){
      return this.viewType;
    }

    /**
     * Get the pixel value of a dimens resource.
     */
    protected int convertDpToPixels(@DimenRes int id) {
      Context context = contextRef.get();
      // When the context is gone this returns -1 instead of a pixel size.
      return (context != null) ? context.getResources().getDimensionPixelSize(id) : -1;
    }

  }

  class SenderViewHolder extends MessageViewHolder{
    RoundedLoadableImageView avatar;
    SenderViewHolder() {
      super(SENDER);
    }

    @Override
    void bind(View view){
      super.bind(view);
      messageText.setBackgroundResource(R.drawable.grey);
      // The wide padding sits on the left here and on the right in the receiver holder, so the two
      // bubble kinds are indented from opposite sides.
      messageText.setPadding(large,small,small,small);
      avatar = (RoundedLoadableImageView)view.findViewById(R.id.sender_thumbnail);
      // The avatar is loaded only when a view is first bound, and every sender row uses the same
      // senderLoadable. A reused view therefore keeps its avatar without loading it again.
      avatar.load(senderLoadable);
    }
  }

  class ReceiverViewHolder extends MessageViewHolder{
    ReceiverViewHolder() {
      super(RECEIVER);
    }
    @Override
    void bind(View view){
      super.bind(view);
      messageText.setBackgroundResource(R.drawable.blue);
      messageText.setPadding(small,small,large,small);
    }
  }
}
