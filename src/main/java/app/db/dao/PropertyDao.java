/*
 * Stores project properties in a leaf cache with no children. A property's parent key is its own
 * parent uid, and every incoming property is reported as changed.
 */
package app.db.dao;

import android.net.Uri;

import com.dorvoto.db.entities.Property;
import com.j256.ormlite.dao.Dao;

public class PropertyDao extends EntityCache<Property> {

    public static final Uri propertiesUri = EntityCache.buildUri("/properties");

    public PropertyDao(Dao<Property, String> idEntityMapper) {
        super(propertiesUri, idEntityMapper);
    }

    @Override
    public int childCount() {
        return 0;
    }

    @Override
    public EntityCache<?> childCache(int which) {
        return null;
    }

    @Override
    public String parentUidOf(Property entity) {
        return entity.getParentUid();
    }

    @Override
    public boolean hasChanged(Property incoming, Property stored) {
        // No field comparison is done, so a sync always treats properties as changed.
        return true;
    }
}
