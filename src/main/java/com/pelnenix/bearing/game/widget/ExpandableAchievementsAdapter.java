/*
 * Feeds an expandable list in which each group is an achievement category and each child is one of
 * that category's achievement rules. The three cursors can arrive in any order: categories load as
 * soon as their cursor is set, while rules load only once both the achievements and
 * player-progress cursors are present, and every load notifies the list. Rules are looked up by
 * category uid, so the group views, the completion checks and the Stats snapshot all read the same
 * category list and rule map.
 */
package com.pelnenix.bearing.game.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.game.model.AchievementRule;
import com.pelnenix.bearing.game.model.Category;

import java.util.List;
import java.util.Map;

public class ExpandableAchievementsAdapter extends BaseExpandableListAdapter
{
    private Context context;
    private Cursor categoriesCursor;
    private List<Category> categories;
    private Cursor achievementsCursor;
    private Cursor playerProgressCursor;
    /**
     * Rule lists keyed by category uid; null until both the achievements and progress cursors have
     * been set.
     */
    private Map<String, List<AchievementRule>> achievementRules;

    /**
     * Which user's rank and progress the adapter shows (see getUserRankKey); null when nobody is
     * signed in.
     */
    private String lastUserRankCacheKey;

    /**
     * The key of a user's rank and progress in an event's game.
     */
    public static String getUserRankKey(String eventOid, String attendeeId) {
        // Gives null unless both parts are present; for example "e1" and "a7" give "e1:a7".
        if (eventOid == null || attendeeId == null) {
            return null;
        }
        return eventOid + ":" + attendeeId;
    }

    public void setLastUserRankCacheKey(String key) {
        this.lastUserRankCacheKey = key;
    }

    public ExpandableAchievementsAdapter(Context context)
    {
        this.context = context;
    }

    public void setCategoriesCursor(Cursor categoriesCursor)
    {
        this.categoriesCursor = categoriesCursor;
        // Loads at once, so a new cursor replaces the category list and refreshes the view.
        initCategories();
    }

    public void setAchievementsCursor(Cursor achievementsCursor)
    {
        this.achievementsCursor = achievementsCursor;
        // Setting either rule cursor retries the load, so the second one to arrive triggers it.
        initAchievementRules();
    }

    public void setPlayerProgressCursor(Cursor playerProgressCursor)
    {
        this.playerProgressCursor = playerProgressCursor;
        initAchievementRules();
    }

    private void initCategories()
    {
        // A null cursor leaves any previously loaded categories in place.
        if(categoriesCursor == null)
        {
            return;
        }

        categories = Category.loadForAchievementsList(categoriesCursor);
        notifyDataSetChanged();
    }

    private void initAchievementRules()
    {
        // Both cursors are needed, because each rule is combined with the player's progress.
        if(achievementsCursor == null || playerProgressCursor == null)
        {
            return;
        }
        this.achievementRules = AchievementRule.loadForAchievementsList(achievementsCursor, playerProgressCursor);
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount()
    {
        // Counts zero groups until categories are loaded.
        return categories != null ? categories.size() : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        List<AchievementRule> children = getChildrenForGroup(groupPosition);
        // Zero when rules are not loaded yet or the category has no entry in the map.
        return children != null ? children.size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return categories != null ? categories.get(groupPosition) : null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        List<AchievementRule> children = getChildrenForGroup(groupPosition);
        return children != null ? children.get(childPosition) : null;
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        // Cantor pairing of the two positions: with a = group + child, the id is child + a(a+1)/2.
        // Group 1, child 2 gives a = 3 and 2 + 6 = 8; group 2, child 1 gives 1 + 6 = 7, so
        // different pairs get different ids.
        int adjustedPosition = groupPosition + childPosition;
        return (long) (childPosition + ((adjustedPosition * 0.5) * (adjustedPosition + 1)));
    }

    @Override
    public boolean hasStableIds()
    {
        // Ids come from positions, so they do not stay with a category or rule when the data
        // reloads.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        CategoryViewHolder viewHolder;
        // A new row is inflated only when there is none to reuse; its views are cached in the tag,
        // so recycled rows skip the lookups.
        if(convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(R.layout.game_my_progress_list_category, parent, false);
            viewHolder = new CategoryViewHolder();
            viewHolder.title = (TextView) convertView.findViewById(R.id.my_progress_category_name);
            viewHolder.checkmark = (ImageView) convertView.findViewById(R.id.my_progress_category_checkmark);
            viewHolder.indicator = (ImageView) convertView.findViewById(R.id.my_progress_category_indicator);
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (CategoryViewHolder) convertView.getTag();
        }

        Category category = (Category) getGroup(groupPosition);
        viewHolder.title.setText(category.getName());
        // A completed category gets a lighter title and a checkmark; INVISIBLE rather than GONE
        // keeps the title's place the same in both states.
        if(isCategoryCompleted(groupPosition))
        {
            viewHolder.title.setTextColor(context.getResources().getColor(R.color.cc_medium_grey));
            viewHolder.checkmark.setVisibility(View.VISIBLE);
        }
        else
        {
            viewHolder.title.setTextColor(context.getResources().getColor(R.color.cc_dark_grey));
            viewHolder.checkmark.setVisibility(View.INVISIBLE);
        }
        // The arrow follows the expanded state and is tinted medium grey.
        Drawable indicatorDrawable = ContextCompat.getDrawable(context, isExpanded ? R.drawable.arrow_expanded : R.drawable.arrow_collapsed);
        indicatorDrawable.setColorFilter(context.getResources().getColor(R.color.cc_medium_grey), PorterDuff.Mode.SRC_ATOP);
        viewHolder.indicator.setImageDrawable(indicatorDrawable);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        AchievementViewHolder viewHolder;
        if(convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(R.layout.game_my_progress_list_achievement, parent, false);
            viewHolder = new AchievementViewHolder();
            viewHolder.progress = (TextView) convertView.findViewById(R.id.my_progress_achievement_completion_status);
            viewHolder.title = (TextView) convertView.findViewById(R.id.my_progress_achievement_name);
            viewHolder.points = (TextView) convertView.findViewById(R.id.my_progress_achievement_points);
            viewHolder.star = (ImageView) convertView.findViewById(R.id.my_progress_achievement_star);
            viewHolder.checkmark = (ImageView) convertView.findViewById(R.id.my_progress_achievement_checkmark);
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (AchievementViewHolder) convertView.getTag();
        }
        AchievementRule achievementRule = (AchievementRule) getChild(groupPosition, childPosition);

        viewHolder.progress.setText(achievementRule.getDisplayableProgress());
        viewHolder.title.setText(achievementRule.getName());

        // An open achievement shows its points and star; a completed one swaps them for a
        // checkmark, and INVISIBLE keeps the row's width steady.
        if(!achievementRule.isCompleted())
        {
            viewHolder.title.setTextColor(context.getResources().getColor(R.color.cc_dark_grey));
            viewHolder.points.setVisibility(View.VISIBLE);
            viewHolder.points.setText(achievementRule.getDisplayablePoints());
            viewHolder.star.setVisibility(View.VISIBLE);
            viewHolder.checkmark.setVisibility(View.INVISIBLE);
        }
        else
        {
            viewHolder.title.setTextColor(context.getResources().getColor(R.color.cc_medium_grey));
            viewHolder.points.setVisibility(View.INVISIBLE);
            viewHolder.star.setVisibility(View.INVISIBLE);
            viewHolder.checkmark.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return false;
    }

    /**
     * A snapshot of completed/total counts for categories and achievements, computed once from the
     * adapter's state when it is created.
     */
    public class Stats
    {
        private String categoriesStats;
        private String achievementsStats;

        public Stats()
        {
            buildStats();
        }

        private void buildStats()
        {
            // If rules are not loaded, both strings stay null and the getters return "-".
            if(achievementRules == null)
            {
                return;
            }

            // Loops over the loaded categories, the same groups the list shows.
            int categoriesCount = getGroupCount();
            int completedCategories = 0;
            int completedAchievements = 0;
            int achievementsCount = 0;
            List<AchievementRule> achievementRuleList;
            // Two categories, one with 3 rules all done and one with 2 rules of which 1 is done,
            // give "1/2" categories and "4/5" achievements. A category with no rule entry adds to
            // the category total only.
            for(int i = 0; i < categoriesCount; ++i)
            {
                completedCategories += isCategoryCompleted(i) ? 1 : 0;
                achievementRuleList = getChildrenForGroup(i);
                if(achievementRuleList != null)
                {
                    achievementsCount += achievementRuleList.size();
                    for(int j = 0; j < achievementRuleList.size(); ++j)
                    {
                        completedAchievements += achievementRuleList.get(j).isCompleted() ? 1 : 0;
                    }
                }
            }
            categoriesStats = completedCategories + "/" + categoriesCount;
            achievementsStats = completedAchievements + "/" + achievementsCount;
        }

        public String getAchievementsStats()
        {
            // Falls back to "-" when the stats were never built.
            return TextUtils.isEmpty(achievementsStats) ? "-" : achievementsStats;
        }

        public String getCategoriesStats()
        {
            return TextUtils.isEmpty(categoriesStats) ? "-" : categoriesStats;
        }
    }

    public Stats getStats()
    {
        // Builds a new snapshot each time, so callers see the data loaded at the moment of the
        // call.
        return new Stats();
    }

    private List<AchievementRule> getChildrenForGroup(int groupPosition)
    {
        if(achievementRules == null)
        {
            return null;
        }

        // The position goes through getGroup, so the uid comes from the same category list the
        // list shows.
        Object item = getGroup(groupPosition);
        List<AchievementRule> achievementRuleList = null;
        if(item instanceof Category)
        {
            Category category = (Category) item;
            achievementRuleList = achievementRules.get(category.getUid());
        }
        return achievementRuleList;
    }

    private boolean isCategoryCompleted(int groupPosition)
    {
        List<AchievementRule> achievementRuleList = getChildrenForGroup(groupPosition);
        // A category with no rule entry is never complete, while an empty rule list passes the
        // loop and counts as complete.
        if(achievementRuleList == null)
        {
            return false;
        }
        for(AchievementRule achievementRule : achievementRuleList)
        {
            if(!achievementRule.isCompleted())
            {
                return false;
            }
        }
        return true;
    }

    private static class CategoryViewHolder
    {
        TextView title;
        ImageView checkmark;
        ImageView indicator;
    }

    private static class AchievementViewHolder
    {
        TextView progress;
        TextView title;
        TextView points;
        ImageView star;
        ImageView checkmark;
    }
}
