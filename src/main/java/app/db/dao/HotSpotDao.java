/*
 * Manages hotspots, the links from a source content to a destination content with a transition.
 * Hotspots that share a clonedUuid form a clone group. Removing a hotspot, changing its target or
 * moving its rectangle applies to every non-deleted member of that group, inside one
 * callBatchTasks call. Originals in a group are only marked deleted through markDeletedLater,
 * while clones are deleted right away. Hotspots have no child caches, and their parent key is
 * found through contentCache.
 */
package app.db.dao;

import android.net.Uri;

import app.canvas.TransitionType;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.HotSpot;
import com.dorvoto.db.entities.Project;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

public class HotSpotDao extends EntityCache<HotSpot> {

    public static final Uri hotspotsUri = EntityCache.buildUri("/hotspots");

    public HotSpotDao(Dao<HotSpot, String> idEntityMapper) {
        super(hotspotsUri, idEntityMapper);
    }

    @Override
    public int childCount() {
        // Hotspots are leaves, so childCache returns null for every index.
        return 0;
    }

    @Override
    public EntityCache<?> childCache(int which) {
        return null;
    }

    /**
     * Registered under the source content's parent uid, the same key parentUidOf derives for a
     * hotspot, so the hotspot is filed under its project.
     */
    public HotSpot bindHotspot(final Content src, final HotSpot hs, final TransitionType type, final Content dest) {
        hs.setParent(src);
        // Each end is stored twice, as its local uuid and as its server id, and the server ids are
        // copied at bind time. updateTransition rewrites the destination fields later.
        hs.imgOwnerFk = src.getServerId();
        hs.transition = type.getServerKey();
        hs.destImgUuid = dest.uuid;
        hs.destImgFk = dest.getServerId();
        addEntity(src.getParentUid(), hs);
        return hs;
    }

    /**
     * A hotspot without a clonedUuid is not part of a clone group, so the result is just itself.
     * If the group lookup throws, the error is rethrown unchecked.
     */
    private List<HotSpot> queryClonedHotspots(HotSpot hotSpot) {
        if (hotSpot.clonedUuid != null) {
            QueryBuilder<HotSpot, String> q = queryBuilder();
            try {
                Where<HotSpot, String> where = q.where();
                where.eq("clonedUuid", hotSpot.clonedUuid);
                where.and();
                where.eq("isDeleted", false);
                return q.query();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            // With no clonedUuid, the group is just the hotspot itself.
            return Arrays.asList(hotSpot);
        }
    }

    public void removeHotspots(final String projectUid, final HotSpot hotSpot) {
        callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {

                List<HotSpot> hotspots = queryClonedHotspots(hotSpot);
                for(HotSpot hotspot : hotspots) {
                    // The same group can hold both kinds. Originals are only marked for deletion
                    // under projectUid, and clones are removed from the table at once.
                    if (hotspot.isOriginal()) {
                        markDeletedLater(projectUid, hotspot.uuid);
                    } else {
                        delete(hotspot);
                    }
                }
                return null;
            }
        });
    }

    public void deleteByDestination(Project project, String uuid, long serverId) {
        QueryBuilder<HotSpot, String> q = queryBuilder();
        try {
            Where<HotSpot, String> where = q.where();
            // A serverId of -1 means the destination has no server id, so only destImgUuid is
            // matched. For example, serverId 42 matches rows whose destImgUuid equals uuid or
            // whose destImgFk equals 42.
            if (serverId != -1) {
                where.eq("destImgUuid", uuid);
                where.or();
                where.eq("destImgFk", serverId);
            } else {
                where.eq("destImgUuid", uuid);
            }
            List<HotSpot> list = query(q.prepare());
            for(HotSpot hs : list) {
                // Matches are only marked deleted under the project. None is removed here.
                markDeletedLater(project.uuid, hs.uuid);
            }
        } catch (Exception e) {
            // If the query fails, the exception is printed and no hotspot is marked.
            e.printStackTrace();
        }
    }

    public HotSpot resolveOriginal(HotSpot hs) {
        // An original is re-read by its own id. A clone loads the hotspot whose id equals its
        // clonedUuid.
        return hs.isOriginal() ? queryForSameId(hs) : queryForId(hs.clonedUuid);
    }

    @Override
    public String parentUidOf(HotSpot entity) {
        // A hotspot's parent is a content. The key returned is that content's own parent uid,
        // which takes two lookups.
        Content content=contentCache.queryForId(entity.getParentUid());
        return content.getParentUid();
    }

    /**
     * Returns the server ids of the contents that the hotspot and its clones belong to
     */
    public long[] getServerIds(String uuid) {
        // Each clone's parent content is re-read through contentCache, so the stored server id is
        // used. ids[i] belongs to cloned.get(i), and a hotspot without clonedUuid yields a
        // one-element array.
        HotSpot hs=queryForId(uuid);
        List<HotSpot> cloned=queryClonedHotspots(hs);
        long[] ids=new long[cloned.size()];
        for(int i=0;i<cloned.size();++i) {
            hs=cloned.get(i);
            Content src=(Content) hs.getParent();
            Content unique=contentCache.queryForSameId(src);
            ids[i]=unique.getServerId();
        }
        return ids;
    }

    public long[] getOwnerContentIds(String uuid) { return getServerIds(uuid); }
    public boolean isParentSynced(HotSpot entity) { return isSynced(entity); }

    public boolean isSynced(HotSpot entity) {
        Content owner = contentCache.queryForId(entity.getParentUid());
        // Only a server id above zero counts as synced. Zero or a negative value such as -1 does
        // not.
        return owner.getServerId() > 0;
    }

    @Override
    public boolean hasChanged(HotSpot incoming, HotSpot stored) {
        // Every incoming hotspot is reported as changed, whatever its fields.
        return true;
    }

    public HotSpot updateTransition(final Content content, final TransitionType type, String uuid, final Content dest) {
        // The source is loaded before the batch. It drives the group lookup and is re-read after
        // the batch.
        final HotSpot source=queryForId(uuid);
        callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {

                List<HotSpot> hotspots=queryClonedHotspots(source);
                for(HotSpot hotspot : hotspots) {
                    hotspot.transition = type.getServerKey();
                    hotspot.destImgUuid = dest.uuid;
                    hotspot.destImgFk = dest.getServerId();
                    // The tracking flag is true only for the group's original.
                    updateEntityTracked(content.getParentUid(), hotspot, hotspot.isOriginal());
                }
                return null;
            }
        });
        // Re-reads the source, so the caller sees the transition and destination written in the
        // batch.
        return queryForSameId(source);
    }

    public void copyCoordinates(final Project project, final HotSpot source) {
        callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                List<HotSpot> hotspots=queryClonedHotspots(source);
                for(HotSpot hotspot : hotspots) {
                    hotspot.x=source.x;
                    hotspot.y=source.y;
                    hotspot.x2=source.x2;
                    hotspot.y2=source.y2;
                    // The flag is set only when the member is both linked and an original. Clones
                    // and unlinked originals get the corners without it.
                    boolean trackedChange=hotspot.isHotspotLinked() && hotspot.isOriginal();
                    updateEntityTracked(project.uuid, hotspot, trackedChange);
                }
                return null;
            }
        });
    }
}
