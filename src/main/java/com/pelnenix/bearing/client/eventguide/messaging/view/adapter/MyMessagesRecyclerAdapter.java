/*
 * Shows inbox entries as cards in a RecyclerView, with one holder type per card. swapData replaces
 * the list and refreshes everything. onBindViewHolder passes each InboxItem to its holder, which
 * fills in the avatar, the name, the text and a formatted timestamp. Read and unread messages are
 * styled differently. A tap on a card asks the shared MyMessagesViewModel to open the send-message
 * screen for the other participant and the message's channel.
 */
package com.pelnenix.bearing.client.eventguide.messaging.view.adapter;

import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.messaging.model.InboxItem;
import com.pelnenix.bearing.client.eventguide.messaging.model.Message;
import com.pelnenix.bearing.client.eventguide.messaging.util.InboxTimestampFormatter;
import com.pelnenix.bearing.client.eventguide.messaging.viewmodel.MyMessagesViewModel;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.RoundedLoadableImageView;

import java.util.List;

import org.json.JSONException;

public class MyMessagesRecyclerAdapter extends RecyclerView.Adapter<MyMessagesRecyclerAdapter.ItemViewHolder> {
  private static final String TAG = MyMessagesRecyclerAdapter.class.getSimpleName();

  private List<InboxItem> data;
  private MyMessagesViewModel viewModel;

  public MyMessagesRecyclerAdapter(MyMessagesViewModel viewModel) {
    this.viewModel = viewModel;
  }

  @Override
  public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
    View view = layoutInflater.inflate(R.layout.list_item_inbox_card, parent, false);
    return new ItemViewHolder(view);
  }

  @Override
  public void onBindViewHolder(ItemViewHolder holder, int position) {
    // data is known to be non-null here because getItemCount reports zero for a null list, so no
    // bind is requested.
    holder.bindView(data.get(position));
  }

  @Override
  public int getItemCount() {
    return data != null ? data.size() : 0;
  }

  public void swapData(List<InboxItem> data) {
    this.data = data;
    notifyDataSetChanged();
  }

  class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    RoundedLoadableImageView avatarView;
    TextView attendeeView;
    TextView messageContentView;
    TextView dateView;
    /**
     * The bound message is kept so the click handler knows which conversation this card belongs
     * to.
     */
    Message message;

    ItemViewHolder (View view) {
      super(view);
      avatarView = (RoundedLoadableImageView) view.findViewById(R.id.list_item_async_image);
      attendeeView = (TextView) view.findViewById(R.id.messaging_author);
      messageContentView = (TextView) view.findViewById(R.id.message_content);
      dateView = (TextView) view.findViewById(R.id.message_date);
      // The holder itself listens for clicks on the whole card.
      view.setOnClickListener(this);
    }

    void bindView(final InboxItem inboxItem) {
      Attendee attendee = inboxItem.getAttendee();
      String imageUrl = (attendee != null) ? attendee.getAvatarUrl() : null;

      ImageLoader.Options options = new ImageLoader.Options() {{
        fitCenter = true;
        dontAnimate = true;
        placeHolderId = R.drawable.default_avatar_round;
      }};

      ImageLoader.loadImage(avatarView, imageUrl, options);

      String attendeeName = (attendee != null) ? attendee.fullNameWithSuffix() : null;
      // Both a missing attendee and an empty name fall back to the "name unavailable" string.
      if (!TextUtils.isEmpty(attendeeName)) {
        attendeeView.setText(attendeeName);
      } else {
        attendeeView.setText(ApplicationDelegate.getContext().getString(R.string.messaging_errors_name_unavailable));
      }

      try {
        message = inboxItem.getMessage();

        // Both branches set all three styles, so a recycled card never keeps the bold or normal
        // look of the card it showed before.
        if (message.isRead()) { // old message
          dateView.setTypeface(null, Typeface.NORMAL);
          attendeeView.setTypeface(null, Typeface.NORMAL);
          messageContentView.setTextColor(ContextCompat.getColor(messageContentView.getContext(), R.color.cc_inbox_message_text_old));
        } else { // new message
          dateView.setTypeface(null, Typeface.BOLD);
          attendeeView.setTypeface(null, Typeface.BOLD);
          messageContentView.setTextColor(ContextCompat.getColor(messageContentView.getContext(),R.color.cc_inbox_message_text_new));
        }

        messageContentView.setText(message.getText());

        InboxTimestampFormatter inboxTimestampFormatter = new InboxTimestampFormatter(ApplicationDelegate.getContext());
        String timeStamp = inboxTimestampFormatter.timestampForTime(message.getSendDate());
        dateView.setText(timeStamp);
      }catch (JSONException e) {
        CCLogger.error(TAG, "bindView", "Unable to bind view.", e);
      }
    }

    @Override
    public void onClick(View v) {
      if (message == null) {
        return;
      }
      // The current user's oid is passed in so the message can report the other participant. An
      // empty result makes the tap do nothing.
      String receiverOid = message.getOtherOid(User.getInstance().getOid());
      if(!TextUtils.isEmpty(receiverOid)) {
        String channel = message.getChannel();
        viewModel.openSendMessageFragment(receiverOid, channel);
      }
    }
  }
}
