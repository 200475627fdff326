/*
 * Builds a leaderboard RecyclerView: a top-ten header, one row per player, and then rows for the
 * current player that depend on the sign-in state and the Me object. getItemCount and
 * getItemViewType derive this layout from the player list size, me and
 * AuthenticationHelper.isAuthenticated(), and onCreateViewHolder and onBindViewHolder turn each
 * view type into a holder and fill it. Position 0 is always a header, so the player at position p
 * is players[p - 1]. Player rows and the current player's row share bindPlayerData for rank,
 * avatar, name and score.
 */
package com.pelnenix.bearing.game.widget;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.util.FullName;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.bearing.game.model.LeaderboardPlayer;
import com.pelnenix.bearing.game.model.Me;
import com.pelnenix.view.PersonAvatarPendingImageLayout;
import com.pelnenix.view.StyledMaterialButton;

import java.text.NumberFormat;
import java.util.List;

public class LeaderboardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    public static class VHHeader extends RecyclerView.ViewHolder
    {
        public TextView title;

        /**
         * The header layout's root is itself the TextView.
         */
        public VHHeader(View v){
            super(v);
            title = (TextView) v;
        }
    }

    public static class VHPlayer extends RecyclerView.ViewHolder
    {
        public PersonAvatarPendingImageLayout avatarLayout;
        public TextView rank;
        public TextView name;
        public TextView score;

        public VHPlayer(View v)
        {
            super(v);
            avatarLayout = (PersonAvatarPendingImageLayout) v.findViewById(R.id.avatar_layout);
            rank = (TextView) v.findViewById(R.id.rank);
            name = (TextView) v.findViewById(R.id.name);
            score = (TextView) v.findViewById(R.id.score);
        }
    }

    public static class VHAnonymousPlayer extends RecyclerView.ViewHolder
    {
        public ImageView avatar;
        public TextView score;
        public StyledMaterialButton loginButton;

        public VHAnonymousPlayer(View v)
        {
            super(v);
            avatar = (ImageView) v.findViewById(R.id.image_view);
            score = (TextView) v.findViewById(R.id.score);
            loginButton = (StyledMaterialButton) v.findViewById(R.id.game_leaderboard_login_button);
        }
    }

    /**
     * Subclasses VHPlayer so it reuses the same child views and binding.
     */
    public static class VHCurrentPlayer extends VHPlayer
    {
        public VHCurrentPlayer(View v)
        {
            super(v);
        }
    }

    /**
     * Subclasses VHAnonymousPlayer, so the bind step can treat both alike.
     */
    public static class VHDisabledPlayer extends VHAnonymousPlayer
    {
        public VHDisabledPlayer(View v)
        {
            super(v);
        }
    }

    /**
     * The header and the current-player title share one header holder; bindHeaderHolder tells them
     * apart by position.
     */
    private static final int ITEM_TYPE_HEADER               = 0;
    private static final int ITEM_TYPE_PLAYER               = 1;
    private static final int ITEM_TYPE_TITLE_CURRENT_PLAYER = 2;
    private static final int ITEM_TYPE_CURRENT_PLAYER       = 3;
    private static final int ITEM_TYPE_ANONYMOUS_PLAYER     = 4;
    private static final int ITEM_TYPE_DISABLED_PLAYER      = 5;

    private Me me;
    private List<LeaderboardPlayer> players;

    public LeaderboardAdapter(List<LeaderboardPlayer> players, Me currentPlayer)
    {
        this.players = players;
        this.me = currentPlayer;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        switch(viewType)
        {
            case ITEM_TYPE_HEADER:
            case ITEM_TYPE_TITLE_CURRENT_PLAYER:
                return createHeaderHolder(parent);
            case ITEM_TYPE_PLAYER:
                return createPlayerHolder(parent);
            case ITEM_TYPE_CURRENT_PLAYER:
                return createCurrentPlayerHolder(parent);
            case ITEM_TYPE_ANONYMOUS_PLAYER:
                RecyclerView.ViewHolder holder = createAnonymousPlayerHolder(parent);
                // The login button shows only to users who are not signed in; this is set when the
                // holder is created, not when it is bound.
                if(AuthenticationHelper.isAuthenticated())
                {
                    ((VHAnonymousPlayer) holder).loginButton.setVisibility(View.GONE);
                }
                else
                {
                    ((VHAnonymousPlayer) holder).loginButton.setVisibility(View.VISIBLE);
                }
                return holder;
            case ITEM_TYPE_DISABLED_PLAYER:
                return createDisabledPlayerHolder(parent);
            default:
                // Any view type other than the six constants is rejected here.
                throw new RuntimeException("Unable to create view holder - there is no type that matches " + viewType);
        }
    }

    private VHHeader createHeaderHolder(ViewGroup parent)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.game_leaderboard_header, parent, false);
        return new VHHeader(view);
    }

    private VHPlayer createPlayerHolder(ViewGroup parent)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.game_leaderboard_player, parent, false);
        return new VHPlayer(view);
    }

    private VHAnonymousPlayer createAnonymousPlayerHolder(ViewGroup parent)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.game_leaderboard_anonymous_player, parent, false);
        return new VHAnonymousPlayer(view);
    }

    private VHCurrentPlayer createCurrentPlayerHolder(ViewGroup parent)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.game_leaderboard_current_player, parent, false);
        return new VHCurrentPlayer(view);
    }

    private VHDisabledPlayer createDisabledPlayerHolder(ViewGroup parent)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.game_leaderboard_no_rank_player, parent, false);
        return new VHDisabledPlayer(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        if(holder instanceof VHHeader)
        {
            bindHeaderHolder((VHHeader)holder, position);
        }
        else if(holder instanceof VHCurrentPlayer)
        {
            // Checked before VHPlayer because VHCurrentPlayer is its subclass; in the other order
            // the current player's row would be bound by position from the players list instead of
            // from me.
            bindCurrentPlayerHolder((VHCurrentPlayer) holder);
        }
        else if(holder instanceof VHPlayer)
        {
            bindPlayerHolder((VHPlayer) holder, position);
        }
        else if(holder instanceof VHAnonymousPlayer || holder instanceof VHDisabledPlayer)
        {
            // The disabled holder is a VHAnonymousPlayer subclass, so the cast holds and both show
            // the same avatar and score.
            bindAnonymousPlayerHolder((VHAnonymousPlayer) holder);
        }
    }

    private void bindHeaderHolder(VHHeader holder, int position)
    {
        // Only position 0 is the top-ten title; any other header position is the "your rank"
        // title.
        if(position == 0)
        {
            holder.title.setText(ApplicationDelegate.getContext().getResources().getString(R.string.game_leaderboard_top10));
        }
        else
        {
            holder.title.setText(ApplicationDelegate.getContext().getResources().getString(R.string.game_leaderboard_your_rank));
        }
    }

    private void bindPlayerHolder(VHPlayer holder, int position)
    {
        // Player rows start at position 1 because of the header.
        LeaderboardPlayer player = getPlayer(position);
        if(player != null)
        {
            bindPlayerData(holder, player);

            String leaderboardPlayerId = player.getOid();
            String currentPlayerId = me != null ? me.getOid() : "";
            // Highlights the row only for a signed-in user whose id matches; an empty id never
            // matches, so a null me (compared as "") highlights nothing.
            if(AuthenticationHelper.isAuthenticated() && !TextUtils.isEmpty(leaderboardPlayerId) && leaderboardPlayerId.equals(currentPlayerId))
            {
                holder.itemView.setBackgroundColor(ApplicationDelegate.getContext().getResources().getColor(R.color.cc_super_light_grey));
            }
            else
            {
                // Resets to white so a recycled row does not keep another player's highlight.
                holder.itemView.setBackgroundColor(ApplicationDelegate.getContext().getResources().getColor(R.color.cc_white));
            }
        }
    }

    private void bindAnonymousPlayerHolder(VHAnonymousPlayer holder)
    {
        // With no me, the row keeps whatever it showed before.
        if(me != null)
        {
            ImageLoader.loadImage(holder.avatar, me.getAvatarUrl());
            holder.score.setText(NumberFormat.getInstance().format(me.getScore()));
        }
    }

    private void bindCurrentPlayerHolder(VHCurrentPlayer holder)
    {
        if(me != null)
        {
            bindPlayerData(holder, me);
        }
    }

    private void bindPlayerData(VHPlayer holder, LeaderboardPlayer data)
    {
        // A rank of -1 shows as blank text.
        holder.rank.setText(data.getRank() == -1 ? "" : NumberFormat.getInstance().format(data.getRank()));

        String initials = null;
        try
        {
            if(!TextUtils.isEmpty(data.getName()))
            {
                // Splits on single spaces and uses the first two words; a one-word name such as
                // "Ana" has no names[1], so the exception leaves initials null.
                String[] names = data.getName().split(" ");
                FullName fullName = new FullName(names[0], names[1], null, 202);
                initials = fullName.toString();
            }
        }
        catch(IndexOutOfBoundsException e)
        {
            initials = null;
        }

        // The avatar image comes first, then initials, then the default picture; each branch sets
        // both visibilities because rows are reused.
        if(!TextUtils.isEmpty(data.getAvatarUrl()))
        {
            holder.avatarLayout.getInitialsTextView().setVisibility(View.GONE);
            holder.avatarLayout.getImageView().setVisibility(View.VISIBLE);
            ImageLoader.loadImage(holder.avatarLayout.getImageView(), data.getAvatarUrl());
        }
        else if(!TextUtils.isEmpty(initials))
        {
            holder.avatarLayout.getInitialsTextView().setText(initials);
            holder.avatarLayout.getInitialsTextView().setVisibility(View.VISIBLE);
            holder.avatarLayout.getImageView().setVisibility(View.GONE);
        }
        else
        {
            holder.avatarLayout.getInitialsTextView().setVisibility(View.GONE);
            holder.avatarLayout.getImageView().setVisibility(View.VISIBLE);
            holder.avatarLayout.getImageView().setImageResource(R.drawable.default_avatar_round_big);
        }

        holder.name.setText(data.getName());
        holder.score.setText(NumberFormat.getInstance().format(data.getScore()));
    }

    private LeaderboardPlayer getPlayer(int position)
    {
        // Position p maps to players[p - 1], the header taking position 0.
        return players != null && players.size() >= position - 1 ? players.get(position - 1) : null;
    }

    @Override
    public int getItemCount()
    {
        // With 10 players, me in the top ten gives 11 rows; signed in and visible but outside the
        // top ten gives 13; any other case with me gives 12; with no me it gives 11.
        if(hasPlayers())
        {
            if(me != null)
            {
                if(me.isInTop10())
                {
                    return players.size() + 1; // players + header
                }
                else if(AuthenticationHelper.isAuthenticated() && me.isVisible())
                {
                    return players.size() + 3; // players + 2 table headers + current player
                }
                else
                {
                    // players + table header and CTA button
                    return players.size() + 2;
                }
            }
            else
            {
                return players.size() + 1; // players + header
            }
        }
        else
        {
            // With no players, getItemViewType types this single row as the anonymous-player row.
            return 1; // header and CTA button
        }
    }

    @Override
    public int getItemViewType(int position)
    {
        // For 10 players: position 0 is the header, 1 to 10 are players, and 11 onward are the
        // current user's rows.
        if(hasPlayers())
        {
            if(position == 0)
            {
                return ITEM_TYPE_HEADER;
            }
            else if(position < players.size() + 1)
            {
                return ITEM_TYPE_PLAYER;
            }
            else
            {
                if(AuthenticationHelper.isAuthenticated())
                {
                    // Reaching here needs more rows than players + 1, which getItemCount allows
                    // only when me is non-null. A hidden player gets the single disabled row,
                    // while a visible one gets the "your rank" title at 11 and the player row at
                    // 12.
                    if(!me.isVisible())
                    {
                        return ITEM_TYPE_DISABLED_PLAYER;
                    }
                    else if(position == players.size() + 1)
                    {
                        return ITEM_TYPE_TITLE_CURRENT_PLAYER;
                    }
                    else if(position == players.size() + 2)
                    {
                        return ITEM_TYPE_CURRENT_PLAYER;
                    }
                }
            }
        }

        // Also covers a user who is not signed in, whose extra row becomes the anonymous row with
        // the login button.
        return ITEM_TYPE_ANONYMOUS_PLAYER;
    }

    private boolean hasPlayers()
    {
        // A null or empty list both count as no players.
        return players != null && players.size() > 0;
    }
}
