/*
 * Models a list template row: a list name and numeric level with a JavaScript template and its
 * bind variables, stored through the SyncObject property store. Templates with the same name form
 * a chain of levels; nextListTemplate looks up the row at level plus one, and hasMoreLevels caches
 * whether one exists. Both caches live on the instance and are not reset by the setters.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.util.StringUtility;

import java.util.LinkedHashMap;
import java.util.Set;

@DatabaseTable(tableName = "list_templates")
public class ListTemplate extends SyncObject implements Parcelable {

    public ListTemplate() {
        super();
    }

    private ListTemplate(Parcel source) {
        readFromParcel(source);
    }

    public String getListName() {
        return getAsString("list_name");
    }

    public void setListName(String name) {
        put("list_name", name);
    }

    /**
     * The level is stored as an Integer but read back as a string, which nextListTemplate parses.
     */
    public String getListLevel() {
        return getAsString("list_level");
    }

    public void setListLevel(Integer level) {
        put("list_level", level);
    }

    public String getJavascriptTemplate() {
        return getAsString("javascript_template");
    }

    public void setJavascriptTemplate(String name) {
        put("javascript_template", name);
    }

    public String getBindVariables() {
        return getAsString("bind_variables");
    }

    public void setBindVariables(String name) {
        put("bind_variables", name);
    }

    @Override
    public String toString() {
        // Every part, the first included, starts with a space, and null fields print as "null".
        return new StringBuilder()
                .append(" listName=")
                .append(this.getListName())
                .append(" listLevel=")
                .append(this.getListLevel())
                .append(" javascriptTemplate=")
                .append(this.getJavascriptTemplate())
                .append(" bindVariables=")
                .append(this.getBindVariables())
                .toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ListTemplate> CREATOR = new Parcelable.Creator<ListTemplate>() {
        @Override
        public ListTemplate createFromParcel(Parcel source) {
            return new ListTemplate(source);
        }

        @Override
        public ListTemplate[] newArray(int size) {
            return new ListTemplate[size];
        }
    };

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> propertyNamesAndTypes = super.propertyNamesAndTypes();

        propertyNamesAndTypes.put("list_name", String.class);
        propertyNamesAndTypes.put("list_level", Integer.class);
        propertyNamesAndTypes.put("javascript_template", String.class);
        propertyNamesAndTypes.put("bind_variables", String.class);

        return propertyNamesAndTypes;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        return propertyNamesAndTypes().get(propertyName);
    }

    /**
     * Returns null when listName is empty or listLevel is empty. The name is matched with LIKE, so
     * % and _ in listName act as wildcards, while the level must match exactly.
     */
    public static ListTemplate findByListName(String listName, String listLevel) {
        ListTemplate listTemplate = null;

        if (!StringUtility.isNullOrEmpty(listName)) {
            if (StringUtility.isNullOrEmpty(listLevel)) {
                return null;
            }
            listTemplate = findFirstByCriteria(ListTemplate.class, "list_name LIKE ? AND list_level = ?", listName, listLevel);
        }
        return listTemplate;
    }

    /**
     * Null until hasMoreLevels first runs, then 1 or 0.
     */
    private Integer _hasMoreLevels;
    /**
     * Holds only a found template; a miss is not cached, so nextListTemplate queries again on
     * every call that finds nothing.
     */
    private ListTemplate _nextListTemplate;

    public boolean hasMoreLevels() {
        if (_hasMoreLevels == null) {
            // Caches the answer, so a miss is remembered here even though nextListTemplate does
            // not remember it.
            _hasMoreLevels = (nextListTemplate() != null ? 1 : 0);
        }

        return _hasMoreLevels == 1;
    }

    public ListTemplate nextListTemplate() {
        if (_nextListTemplate == null) {
            String listName = getListName();
            String listLevel = getListLevel();

            if (listLevel == null) {
                return null;
            } else if (listName == null) {
                return null;
            }

            // Level "2" looks up the same name at level "3"; a level that is not an integer makes
            // parseInt throw NumberFormatException.
            ListTemplate listTemplate = findByListName(listName, Integer.valueOf(Integer.parseInt(listLevel) + 1).toString());
            if (listTemplate != null) {
                _nextListTemplate = listTemplate;
            }
        }
        return _nextListTemplate;
    }
}
