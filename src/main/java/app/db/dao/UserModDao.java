/*
 * Queues pending local changes, one row per entity uid, each tagged with the project uid and a
 * short type code. The entity uid acts as the row id, which both clearPendingChange overloads
 * depend on. createOrUpdate on that id means queueing an entity again replaces its row rather than
 * adding a second one. The project-level checks count rows for a project uid.
 */
package app.db.dao;

import android.net.Uri;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import com.dorvoto.db.entities.AppIcon;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.Entity;
import com.dorvoto.db.entities.HotSpot;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.entities.Property;
import com.dorvoto.db.entities.UserMod;

import java.util.List;

public class UserModDao extends RuntimeExceptionDao<UserMod, String> {

    static {
        Uri.parse("protodb://prototyper.example/uri/unsynced");
    }

    public UserModDao(Dao<UserMod, String> idMapper) {
        super(idMapper);
    }

    private void queueChange(String projectUid, Entity entity, String entityType) {
        UserMod e = new UserMod();
        e.entityUid = entity.uuid;
        e.projectUid = projectUid;
        e.type = entityType;
        // Creates the row, or replaces the existing one with the same entity uid, so each entity
        // has at most one pending change.
        createOrUpdate(e);
    }

    public List<UserMod> listMods() { return queryForAll(); }
    public long count() { return countOf(); }

    public boolean hasPendingProjectChanges(Project project) {
        QueryBuilder<UserMod, String> q = queryBuilder();
        try {
            Where<UserMod, String> where = q.where();
            where.eq("projectUid", project.uuid);
            // A query failure is swallowed and reads as no pending changes.
            return q.countOf()>0l;
        } catch (Exception e) {
        }
        return false;
    }

    public boolean hasPendingProjectUidChanges(String projectUid) {
        QueryBuilder<UserMod, String> q = queryBuilder();
        try {
            Where<UserMod, String> where = q.where();
            where.eq("projectUid", projectUid);
            return q.countOf()>0l;
        } catch (Exception e) {
        }
        return false;
    }

    public void queueEntityChange(String projectUid, Entity entity) {
        String t = null;
        // An entity matching none of these types gets no code and is not queued.
        if (entity instanceof Project)
            t = "prj";
        else if (entity instanceof Property)
            t = "prp";
        else if (entity instanceof HotSpot)
            t = "hs";
        else if (entity instanceof AppIcon)
            t = "aic";
        else if (entity instanceof Content)
            t = "con";
        if (t != null) {
            queueChange(projectUid, entity, t);
        }
    }

    public void clearPendingChange(Entity entity) {
        UserMod e = new UserMod();
        e.entityUid = entity.uuid;
        // ORMLite deletes by id, so a new object holding only entityUid removes the queued row for
        // that entity.
        delete(e);
    }

    public void clearPendingChange(String entityUid) {
        deleteById(entityUid);
    }
}
