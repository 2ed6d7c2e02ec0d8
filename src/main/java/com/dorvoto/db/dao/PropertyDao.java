/*
 * Stores project properties. Every incoming property counts as changed. Each is tied to its
 * project through the parent uid and has no child references. A property counts as synced once its
 * parent project has a positive server id.
 */
package com.dorvoto.db.dao;

import android.net.Uri;

import com.j256.ormlite.dao.Dao;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.entities.Property;

public class PropertyDao extends BaseDao<Property>
{

  public final static Uri URI = createUri("/properties");
  
  public PropertyDao(Dao<Property, String> dao)
  {
    super(URI, dao);
  }

  @Override
  public boolean isUpdateRequired(Property newItem, Property oldItem)
  {
    return true;
  }

  @Override
  public String findProjectId(Property item)
  {
    return item.getParentUid();
  }

  @Override
  public BaseDao<?> getForeignReferenceDao(int index)
  {
    return null;
  }

  @Override
  public int getForeignReferenceCount()
  {
    return 0;
  }

  @Override
  public boolean isParentSynced(Property property)
  {
    // Expects the parent project to exist, because the result is used without a null check.
    Project project = projectDao.queryForId(property.getParentUid());
    return project.getServerId() > 0;
  }
  
}
