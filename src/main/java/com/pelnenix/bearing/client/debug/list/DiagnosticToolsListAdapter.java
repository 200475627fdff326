/*
 * Turns the diagnostic item list into list rows with three layouts: ordinary items, section
 * headers and dividers. getItemViewType maps each item's type string to a view type. getView
 * inflates the matching layout once and caches its text views in a ViewHolder tag, and bindView
 * fills in the title and subtitle. Whether a row can be tapped comes from the item itself, so
 * headers and dividers are not clickable and disabled items are drawn in the list_selector colour.
 */
package com.pelnenix.bearing.client.debug.list;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelnenix.bearing.R;

public class DiagnosticToolsListAdapter
  extends ArrayAdapter<DiagnosticToolsListModel.DiagnosticToolsListItem>
{
  private LayoutInflater inflater;
  
  public DiagnosticToolsListAdapter(Context context, DiagnosticToolsListModel model)
  {
    super(context, 0, model);
    this.inflater = ((LayoutInflater)context.getSystemService("layout_inflater"));
  }
  
  /**
   * Returning false makes the list ask isEnabled for each row instead of treating every row as
   * clickable.
   */
  public boolean areAllItemsEnabled()
  {
    return false;
  }
  
  public void bindView(ViewHolder holder, int position)
  {
    DiagnosticToolsListModel.DiagnosticToolsListItem item = getItem(position);
    String title = item.getTitle();
    String subtitle = item.getSubtitle();
    TextView titleView = holder.titleView;
    TextView subtitleView = holder.subtitleView;
    if (titleView != null) {
      titleView.setText(title);
    }
    if (subtitleView != null)
    {
      int visibility;
      // An empty or null subtitle hides the view (8 is View.GONE) so the row collapses to its
      // title; otherwise 0 (View.VISIBLE) shows it again, which matters because a recycled row may
      // have been hidden.
      if (TextUtils.isEmpty(subtitle))
      {
        visibility = 8;
      }
      else
      {
        subtitleView.setText(subtitle);
        visibility = 0;
      }
      subtitleView.setVisibility(visibility);
    }
  }
  
  public int getItemViewType(int position)
  {
    String type = getItem(position).getType();
    if ("item".equals(type)) {
      return 0;
    }
    if ("section".equals(type)) {
      return 1;
    }
    // Any other type, such as "divider", maps to 2.
    return 2;
  }
  
  public View getView(int position, View view, ViewGroup parent)
  {
    int viewType = getItemViewType(position);
    ViewHolder holder;
    if (view == null)
    {
      // Starts as the divider layout, so view type 2 keeps it, while type 0 takes the default
      // branch. Example: a "section" item gives type 1 and the section layout.
      int layoutId = R.layout.diagnostic_tool_list_item_divider;
      switch (viewType)
      {
      default: 
        layoutId = R.layout.diagnostic_tool_list_item;
        break;
      case 1: 
        layoutId = R.layout.diagnostic_tool_list_item_section;
        break;
      case 2: 
        break;
      }
      view = this.inflater.inflate(layoutId, parent, false);
      holder = new ViewHolder();
      holder.titleView = ((TextView)view.findViewById(R.id.title));
      holder.subtitleView = ((TextView)view.findViewById(R.id.subtitle));
      view.setTag(holder);
    }
    else
    {
      holder = (ViewHolder)view.getTag();
    }
    bindView(holder, position);
    // The colour is set on every bind for item rows because a recycled view keeps the colour of
    // the row it last showed.
    if (viewType == 0) {
      if (!isEnabled(position)) {
        holder.titleView.setTextColor(getContext().getResources().getColor(R.color.list_selector));
      } else {
        holder.titleView.setTextColor(-16777216);
      }
    }
    return view;
  }
  
  /**
   * Must match the three values getItemViewType returns, so a recycled view is only handed back to
   * a row of the same type.
   */
  public int getViewTypeCount()
  {
    return 3;
  }
  
  public boolean isEnabled(int position)
  {
    return getItem(position).isEnabled();
  }
  
  static class ViewHolder
  {
    TextView subtitleView;
    TextView titleView;
  }
}
