package com.pelnenix.bearing.game.model;

import android.database.Cursor;
import android.database.CursorJoiner;
import android.text.TextUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Model that represents applying an achievement rule and progress for the rule a player has with it into one object.
 * Used for displaying something nice on the list of achievements instead of having to check the DB every time for a
 * progress.
 */
public class AchievementRule {
    private int points;
    private int times;
    private String name;
    private String category;
    private int progress;
    private int position;

    /**
     * Static convenience method to load list of AchievementRules against the list of progress that the player has for
     * those rules.
     * 
     * @param achievementCursor cursor with achievement data in it
     * @param progressCursor cursor with related achievement progress
     * @return Map<String, List<AchievementRule>> of category -> list of rules sorted by position
     */
    public static Map<String, List<AchievementRule>> loadForAchievementsList(Cursor achievementCursor,
            Cursor progressCursor) {
        Map<String, List<AchievementRule>> achievementRules = new HashMap<String, List<AchievementRule>>();

        // CursorJoiner requires both cursors sorted ascending on the join columns (uid and
        // achievement_uid); otherwise matches are missed.
        CursorJoiner joiner = new CursorJoiner(achievementCursor, new String[] {"uid"},
                progressCursor, new String[] {"achievement_uid"});
        for (CursorJoiner.Result joinerResult : joiner) {
            switch (joinerResult) {
                case BOTH:
                    AchievementRule achievement = new AchievementRule();
                    // Column indexes are positional: achievement cursor needs points, name,
                    // category, position at 1 to 4, and progress cursor needs times and progress
                    // at 1 and 2.
                    int points = achievementCursor.getInt(1);
                    achievement.setPoints(points);
                    achievement.setName(achievementCursor.getString(2));
                    String category = achievementCursor.getString(3);
                    achievement.setCategory(category);
                    achievement.setPosition(achievementCursor.getInt(4));

                    achievement.setTimes(progressCursor.getInt(1));
                    achievement.setProgress(progressCursor.getInt(2));

                    // Rules with a null or empty category are dropped from the result.
                    if (!TextUtils.isEmpty(category)) {
                        // The cast holds because every list put into this map is a
                        // PositionSortedList.
                        PositionSortedList ruleList = (PositionSortedList) achievementRules.get(category);
                        if (ruleList == null) {
                            ruleList = new PositionSortedList();
                        }
                        ruleList.insertSorted(achievement);
                        achievementRules.put(category, ruleList);
                    }
                    break;
                // Rows present in only one cursor are skipped, so achievements with no progress
                // row never appear.
                default:
                    continue;
            }
        }

        return achievementRules;
    }

    public AchievementRule() {
        super();
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public void setTimes(int times) {
        this.times = times;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean isCompleted() {
        // Complete only on exact equality; progress beyond times counts as not completed.
        return this.progress == this.times;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getDisplayablePoints() {
        return "+" + NumberFormat.getInstance().format(this.points);
    }

    public String getDisplayableProgress() {
        return this.progress + "/" + this.times;
    }

    static class PositionComparator implements Comparator<AchievementRule> {
        public int compare(AchievementRule a, AchievementRule b) {
            if (a.getPosition() < b.getPosition()) {
                return -1;
            }

            if (a.getPosition() > b.getPosition()) {
                return 1;
            }

            return 0;
        }
    }

    static class PositionSortedList extends ArrayList<AchievementRule> {
        public void insertSorted(AchievementRule a) {
            this.add(a);
            // Re-sorts the whole list on each insert, so loading n rules sorts n times. The sort
            // is stable, so equal positions keep insertion order.
            Collections.sort(this, new PositionComparator());
        }
    }
}
