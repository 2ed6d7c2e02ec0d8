package app.db.dao;

import android.net.Uri;

import b.b.a.b.l;
import b.b.a.g.g;

import com.dorvoto.db.entities.AppIcon;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.Entity;
import com.dorvoto.db.entities.HotSpot;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.entities.Property;
import com.dorvoto.db.entities.UserMod;

public class UserModDao extends l<UserMod, String> {

    static {
        Uri.parse("protodb://prototyper.example/uri/unsynced");
    }

    public UserModDao(b.b.a.b.e_2<UserMod, String> idMapper) {
        super(idMapper);
    }

    /**
     * One record per change, tagged with the entity uid, the project uid and the type code.
     */
    private void queueChange(String projectUid, Entity entity, String entityType) {
        UserMod e = new UserMod();
        e.entityUid = entity.uuid;
        e.projectUid = projectUid;
        e.type = entityType;
        s(e);
    }

    public boolean hasPendingProjectChanges(Project project) {
        g<UserMod, String> q = d();
        try {
            b.b.a.g.l<UserMod, String> where = q.j();
            where.e("projectUid", project.uuid);
            // Any queued change for the project counts as pending. If the query throws, false is
            // returned.
            return q.w()>0l;
        } catch (Exception e) {
        }
        return false;
    }

    public boolean hasPendingProjectUidChanges(String projectUid) {
        g<UserMod, String> q = d();
        try {
            b.b.a.g.l<UserMod, String> where = q.j();
            where.e("projectUid", projectUid);
            return q.w()>0l;
        } catch (Exception e) {
        }
        return false;
    }

    public void queueEntityChange(String projectUid, Entity entity) {
        String t = null;
        // Types without a code, including unknown Entity subclasses, are never queued.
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

    /**
     * The record carries only the entity uid, with no project or type.
     */
    public void queueDelete(Entity entity) {
        UserMod e = new UserMod();
        e.entityUid = entity.uuid;
        r(e);
    }

    public void clearProject(String projectUid) {
        q(projectUid);
    }
}
