package com.pelnenix.bearing.client.eventguide.list.multilevel;

import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.ListTemplate;
import com.pelnenix.bearing.client.navigation.NavigationType;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.util.StringUtility;

import org.json.JSONObject;

public class ListUrlBuilder {
    public static String multiLevelListNextUrl(MLLAdapterFetcher fetcher, JSONObject object) {
        ListTemplate currentListTemplate = fetcher.getListTemplate();
        if (currentListTemplate == null || !currentListTemplate.hasMoreLevels()) {
            String tableName = fetcher.getTableName();
            // The item's own tableName wins over the fetcher's, and either is then reduced to its
            // base table name.
            tableName = EntityMetadata.baseTableNameFor(object.has("tableName") ? object.optString("tableName") : tableName);
            String oid = object.optString("oid");
            return String.format("%s/?tableName=%s&oid=%s", tableName.equals("maps") ? "nx://map" : "nx://detail", tableName, oid);
        }

        ListTemplate nextTemplate = currentListTemplate.nextListTemplate();
        final String title = object.optString("title");
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("nx");
        builder.authority("multilevelList");
        builder.appendQueryParameter("listName", currentListTemplate.getListName());
        // bind on the next template's level
        builder.appendQueryParameter("listLevel", nextTemplate.getListLevel());
        builder.appendQueryParameter("title", title);
        if (!TextUtils.isEmpty(nextTemplate.getBindVariables())) {
            // Bind names are comma-separated and trimmed; each value is read from the item under
            // that name, so "oid, day" adds parameters oid and day with the item's values.
            String[] binds = nextTemplate.getBindVariables().split(",");
            for (String bind : binds) {
                bind = bind.trim();
                String val = StringUtility.stringByAddingPercentEscapes(object.optString(bind));
                builder.appendQueryParameter(StringUtility.stringByAddingPercentEscapes(bind), val);
            }
        }
        return builder.toString();
    }

    public static String customListNextUrl(JSONObject object) {
        final String url = object.optString("url");
        if (TextUtils.isEmpty(url)) {
            return NavigatorUrl.detailUrlWithTableNameAndOid(object.optString("tableName"), object.optString("oid"));
        }

        // Add a title to nx urls that don't already have one
        if (NavigationType.isNXUrl(url) && !url.contains("title=")) {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            builder.appendQueryParameter("title", object.optString("list_item_name"));
            return builder.toString();
        }
        return url;
    }
}
