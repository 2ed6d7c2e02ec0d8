/*
 * Tracks local edits still waiting to sync. Each record holds the entity uuid, the uuid of the
 * owning top-level project and a short type code. Records are removed once an entity syncs.
 * Counting a project's records shows whether it still has pending changes.
 */
package com.dorvoto.db.dao;

import android.net.Uri;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.dorvoto.db.entities.AppIcon;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.Entity;
import com.dorvoto.db.entities.HotSpot;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.entities.Property;
import com.dorvoto.db.entities.UserMod;

public class UserModDao extends RuntimeExceptionDao<UserMod, String>
{
  
  public final static Uri UNSYNCED_URI = Uri.parse("marveldb://com.dorvoto/uri/unsynced");

  public UserModDao(Dao<UserMod, String> dao)
  {
    super(dao);
  }

  /**
   * Maps the entity class to a type code. Entities of any other class are not recorded.
   */
  public void flagAsModified(String topLevelUid, Entity entity)
  {
    if (entity instanceof Project)
      flagAsModified(topLevelUid, entity, "prj");
    else if (entity instanceof Property)
      flagAsModified(topLevelUid, entity, "prp");
    else if (entity instanceof HotSpot)
      flagAsModified(topLevelUid, entity, "hs");
    else if (entity instanceof AppIcon)
      flagAsModified(topLevelUid, entity, "aic");
    else if (entity instanceof Content)
      flagAsModified(topLevelUid, entity, "con");
  }
  
  private void flagAsModified(String topLevelUid, Entity entity, String entityType)
  {
    UserMod userMod = new UserMod();
    userMod.entityUid = entity.uuid;
    userMod.projectUid = topLevelUid;
    userMod.type = entityType;
    // createOrUpdate lets repeated edits to the same entity reuse one record instead of piling up
    // duplicates.
    createOrUpdate(userMod);
  }

  public void flagAsSynced(String uuid)
  {
    deleteById(uuid);
  }

  /**
   * Builds a record holding only the entity uuid and passes it to delete to remove the matching
   * row.
   */
  public void flagAsSynced(Entity entity)
  {
    UserMod userMod = new UserMod();
    userMod.entityUid = entity.uuid;
    delete(userMod); 
  }

  /**
   * Returns false both when no records exist and when the query throws.
   */
  public boolean hasUnsyncedModifications(String projectUid)
  {
    boolean result = false;
    QueryBuilder<UserMod, String> qb = queryBuilder();
    try
    {
      qb.where().eq("projectUid", projectUid);
      result = qb.countOf() > 0;
    }
    catch (Exception e)
    {
    }
    return result;
  }

  public boolean hasUnsyncedModifications(Project project)
  {
    boolean result = false;
    QueryBuilder<UserMod, String> qb = queryBuilder();
    try
    {
      qb.where().eq("projectUid", project.uuid);
      result = qb.countOf() > 0;
    }
    catch (Exception e)
    {
    }
    return result;
  }

}
