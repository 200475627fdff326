/*
 * Builds the list of entries for the diagnostic tools screen when it is constructed, choosing
 * sections from the environment name and whether the user is an admin. Each entry is a
 * DiagnosticToolsListItem carrying a type ("section", "item" or "divider"), a title, an optional
 * subtitle and an optional nx URL. The adapter reads the type to pick a layout and calls isEnabled
 * to decide clickability. isEnabled is evaluated on each call and compares titles with string
 * resources, so the big sync entry follows whether a sync is running at that moment.
 */
package com.pelnenix.bearing.client.debug.list;

import android.content.Context;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.util.CrashReporter;
import com.pelnenix.util.Environment;

import java.util.ArrayList;

public class DiagnosticToolsListModel
  extends ArrayList<DiagnosticToolsListModel.DiagnosticToolsListItem>
{
  public DiagnosticToolsListModel(Context context, boolean isAdmin, String environmentName)
  {
    initializeData(context, isAdmin, environmentName);
  }
  
  private void initializeData(Context context, boolean isAdmin, String environmentName)
  {
    // The name is parsed once, and every visibility rule below compares against the result.
    Environment environment = Environment.fromString(environmentName);
    boolean isDevelopment;
    if (environment == Environment.DEVELOPMENT) {
      isDevelopment = true;
    } else {
      isDevelopment = false;
    }
    boolean isQa;
    if (environment == Environment.QA) {
      isQa = true;
    } else {
      isQa = false;
    }
    add(new DiagnosticToolsListItem("section", context.getString(R.string.diagnostic_tools_app_info_section), null, null));
    add(new DiagnosticToolsListItem("item", context.getString(R.string.diagnostic_tools_app_info_version), context.getString(R.string.cc_release_version), null));
    // Event info shows in development, or for admins outside production. Example: an admin in QA
    // sees it, but an admin in production does not.
    if ((isDevelopment) || ((isAdmin) && (environment != Environment.PRODUCTION)))
    {
      add(new DiagnosticToolsListItem("section", context.getString(R.string.diagnostic_tools_event_info_section), null, null));
      add(new DiagnosticToolsListItem("item", context.getString(R.string.diagnostic_tools_event_info_content_mode), new OpenedEvent().getContentMode(), null));
    }
    // Exactly one crash report entry is added. The no-report variant is recognised by its title in
    // isEnabled and is never clickable.
    if (CrashReporter.getInstance().crashReportExists()) {
      add(new DiagnosticToolsListItem("item", context.getString(R.string.diagnostic_tools_app_info_send_crash_report), null, null));
    } else {
      add(new DiagnosticToolsListItem("item", context.getString(R.string.diagnostic_tools_app_info_no_available_crash_report), null, null));
    }
    // Admin tools appear for admins in any environment and for everyone in development. Feature
    // flags are left out in production, so an admin in production gets three tools.
    if ((isAdmin) || (isDevelopment))
    {
      add(new DiagnosticToolsListItem("divider", null, null, null));
      add(new DiagnosticToolsListItem("section", context.getString(R.string.diagnostic_tools_admin_tools_section), null, null));
      // Has no URL. isEnabled finds this entry by its title and disables it while a big sync runs.
      add(new DiagnosticToolsListItem("item", context.getString(R.string.diagnostic_tools_admin_tools_big_sync), null, null));
      add(new DiagnosticToolsListItem("item", context.getString(R.string.diagnostic_tools_admin_tools_query_database), null, "nx://debugDatabase"));
      add(new DiagnosticToolsListItem("item", context.getString(R.string.diagnostic_tools_admin_tools_push_notifications), null, "nx://debugPushNotifications"));
      if (environment != Environment.PRODUCTION) {
        add(new DiagnosticToolsListItem("item", context.getString(R.string.diagnostic_tools_admin_tools_feature_flags), null, "nx://debugFeatureFlags"));
      }
    }
    // Debug additions need development, or QA together with admin. A non-admin in QA sees neither
    // this block nor the admin block, only app info and the crash report entry.
    if ((isDevelopment) || ((isQa) && (isAdmin)))
    {
      add(new DiagnosticToolsListItem("divider", null, null, null));
      add(new DiagnosticToolsListItem("section", context.getString(R.string.diagnostic_tools_debug_additions_section), null, null));
      add(new DiagnosticToolsListItem("item", context.getString(R.string.diagnostic_tools_debug_additions_sync), null, "nx://debugSync"));
      add(new DiagnosticToolsListItem("item", context.getString(R.string.diagnostic_tools_debug_additions_crash_app), null, null));
      add(new DiagnosticToolsListItem("item", context.getString(R.string.diagnostic_tools_debug_additions_manage_game_settings), null, "nx://debugGame"));
      add(new DiagnosticToolsListItem("item", context.getString(R.string.diagnostic_tools_debug_additions_additional_tools), context.getString(R.string.diagnostic_tools_debug_additions_additional_description), "nx://debugSmartNetworking"));
      add(new DiagnosticToolsListItem("divider", null, null, null));
      add(new DiagnosticToolsListItem("section", context.getString(R.string.diagnostic_tools_debug_other_section), null, null));
      add(new DiagnosticToolsListItem("item", context.getString(R.string.diagnostic_tools_debug_other_image_crop), null, "nx://imageCropperPrototype"));
    }
  }
  
  /**
   * Describes one row. Its type should be one of the strings checked here and in the adapter; an
   * unknown type gets the divider layout in the adapter.
   */
  public static class DiagnosticToolsListItem
  {
    /**
     * Null for entries without a link target, such as section headers and both crash report
     * entries.
     */
    private String nxUrl;
    private String subtitle;
    private String title;
    private String type;
    
    public DiagnosticToolsListItem(String type, String title, String subtitle, String nxUrl)
    {
      this.type = type;
      this.title = title;
      this.subtitle = subtitle;
      this.nxUrl = nxUrl;
    }
    
    public String getNxUrl()
    {
      return this.nxUrl;
    }
    
    public String getSubtitle()
    {
      return this.subtitle;
    }
    
    public String getTitle()
    {
      return this.title;
    }
    
    public String getType()
    {
      return this.type;
    }
    
    /**
     * Headers and dividers are never enabled. For any other item, the title is compared with two
     * string resources: the big sync entry is disabled only while a sync is in progress, and the
     * no-crash-report entry is always disabled. Matching is by title text, so any item that shares
     * one of those strings behaves the same way.
     */
    public boolean isEnabled()
    {
      boolean isSection = "section".equals(this.type);
      boolean enabled = false;
      if (isSection) {
        return false;
      }
      if ("divider".equals(this.type)) {
        return false;
      }
      // The strings are loaded through the application context because items hold no Context of
      // their own.
      String bigSyncTitle = ApplicationDelegate.getContext().getString(R.string.diagnostic_tools_admin_tools_big_sync);
      String noCrashReportTitle = ApplicationDelegate.getContext().getString(R.string.diagnostic_tools_app_info_no_available_crash_report);
      boolean bigSyncRunning;
      if ((bigSyncTitle.equals(this.title)) && (SynchronizationClient.getInstance().isBigSyncing())) {
        bigSyncRunning = true;
      } else {
        bigSyncRunning = false;
      }
      boolean noCrashReport = noCrashReportTitle.equals(this.title);
      if ((!bigSyncRunning) && (!noCrashReport)) {
        enabled = true;
      }
      return enabled;
    }
  }
}
