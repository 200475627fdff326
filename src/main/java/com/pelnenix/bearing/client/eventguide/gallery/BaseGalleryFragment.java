package com.pelnenix.bearing.client.eventguide.gallery;

import android.support.v4.app.Fragment;

import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.SyncObject;

import java.util.List;

/**
 * Base of the photo gallery screens of one entity, named by the arguments {@code tableName} and
 * {@code oid} (as in a detail url).
 */
public abstract class BaseGalleryFragment extends Fragment {

    public String getTableName() {
        return getArguments() != null ? getArguments().getString("tableName") : null;
    }

    public String getOid() {
        return getArguments() != null ? getArguments().getString("oid") : null;
    }

    /**
     * The entity's gallery photos, organizer (IMAGE_DETAIL) and user-submitted (IMAGE_USER) alike,
     * in their sequence order.
     */
    public List<Asset> getDetailImages() {
        // LIKE matches the table name regardless of ASCII letter case in SQLite.
        String criteria = "entity_table_name LIKE ? AND entity_record_oid = ? AND asset_type IN (?, ?)";
        // The arguments follow the placeholders in order: table, oid, then the two asset types.
        String[] criteriaArgs = new String[]{getTableName(), getOid(), "IMAGE_DETAIL", "IMAGE_USER"};
        return SyncObject.findByCriteria(Asset.class, criteria, criteriaArgs, "sequence_number ASC");
    }
}
