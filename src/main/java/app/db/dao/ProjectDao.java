/*
 * Stores projects and coordinates their three kinds of children: contents, properties and the app
 * icon. childCache and childSyncer use the same index order: 0 is content, 1 is property and 2 is
 * app icon. Each ChildSyncer helper is created only when its cache setter runs, so the setters
 * must be called before childSyncer is used. New projects are written with two default properties
 * in one batch. hasChanged decides when a server copy needs a sync. update keeps stored fields
 * that a metadata-only copy does not carry.
 */
package app.db.dao;

import android.net.Uri;

import app.canvas.DeviceFrame;
import app.canvas.HtmlUtils;
import app.canvas.Orientation;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import com.dorvoto.db.entities.AppIcon;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.Entity;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.entities.Property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

public class ProjectDao extends EntityCache<Project> {

    /**
     * Shared filters on projectCategory. The static block below fills them.
     */
    public static final QueryArgs myProjectsOnly=new QueryArgs();
    public static final QueryArgs sharedProjectsOnly=new QueryArgs();

    static {
        myProjectsOnly.addArg("projectCategory", Project.CATEGORY_MY_PROJECT);
        sharedProjectsOnly.addArg("projectCategory", Project.CATEGORY_SHARED_PROJECT);
    }

    /**
     * All three helpers stay null until setContentCache, setPropertyDao or setAppIconCache runs.
     */
    private ContentHelper contentHelper;

    private PropertyHelper propertyHelper;

    private AppIconHelper appIconHelper;

    public static final Uri projectsUri=EntityCache.buildUri("/projects");

    public ProjectDao(Dao<Project, String> keyMapper) {
        super(projectsUri, keyMapper);
    }

    @Override
    public int childCount() {
        return 3;
    }

    @Override
    public EntityCache<?> childCache(int which) {
        // These indexes must match childSyncer's, or a cache would be paired with another type's
        // helper.
        switch(which) {
            case 0:
                return contentCache;
            case 1:
                return propertyDao;
            case 2:
                return appIconCache;
        }
        return null;
    }

    @Override
    public ChildSyncer<?> childSyncer(int which) {
        switch(which) {
            case 0:
                return contentHelper;
            case 1:
                return propertyHelper;
            case 2:
                return appIconHelper;
        }
        // Indexes outside 0..2 get null from both childCache and childSyncer.
        return null;
    }

    @Override
    public void setAppIconCache(AppIconCache appIconCache) {
        super.setAppIconCache(appIconCache);
        // The base setter runs first, then the helper wraps that same cache.
        this.appIconHelper =new AppIconHelper(appIconCache);
    }

    @Override
    public void setContentCache(ContentCache contentCache) {
        super.setContentCache(contentCache);
        this.contentHelper =new ContentHelper(contentCache);
    }

    @Override
    public void setPropertyDao(PropertyDao propertyDao) {
        super.setPropertyDao(propertyDao);
        this.propertyHelper =new PropertyHelper(propertyDao);
    }

    public Project createProject(String name, DeviceFrame frame, Orientation orientation) {
        final Project project=new Project();
        project.name=name;
        project.dateCreated=new Date();
        project.dateModified=new Date();
        final Property frameProperty=new Property();
        frameProperty.setParent(project);
        frameProperty.name= "ui-prj-frame";
        // Any orientation other than LANDSCAPE is stored as "portrait".
        frameProperty.value=frame.frameName();
        final Property orientationProperty=new Property();
        orientationProperty.setParent(project);
        orientationProperty.name="ui-prj-orientation";
        orientationProperty.value=orientation==Orientation.LANDSCAPE ? "landscape": "portrait";
        // Replaces any existing list with exactly these two properties.
        project.properties=new ArrayList<Property>();
        project.properties.add(frameProperty);
        project.properties.add(orientationProperty);

        // The project and both properties are written in one batch, with the properties under the
        // project's uuid. Only propertyDao is notified explicitly here.
        callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                addEntity(project.uuid, project);
                propertyDao.addEntity(project.uuid, orientationProperty);
                propertyDao.addEntity(project.uuid, frameProperty);
                propertyDao.notifyChanged();
                return null;
            }
        });
        return project;
    }

    @Override
    public String parentUidOf(Project entity) {
        // A project is its own parent key.
        return entity.uuid;
    }

    @Override
    public boolean hasChanged(Project incoming, Project stored) {
        // A version or sequenceDelta difference always needs a sync. Stale content or a
        // hotspotsDelta difference counts only when incoming is not metadata-only.
        boolean newVersion=stored.version!=incoming.version || !HtmlUtils.equalsNullSafe(stored.sequenceDelta, incoming.sequenceDelta);
        // Example: version and sequenceDelta are equal and stored.isContentStale is true. If
        // incoming is metadata-only this returns false, and if incoming is full it returns true.
        return newVersion || (!incoming.containsMetaDataOnly() && (stored.isContentStale || !HtmlUtils.equalsNullSafe(stored.hotspotsDelta, incoming.hotspotsDelta)));
    }

    /**
     * When synced is false, the renumbering is skipped and only the project itself is saved.
     */
    void reorderAndSave(Project project, boolean synced) {

        // renumber the content sequence starting at 1
        if (synced) {
            // The images are listed sorted on seq, and seq is rewritten to its 1-based position.
            // For example, seqs 3, 5 and 9 become 1, 2 and 3. A row already at its position is not
            // rewritten.
            List<Content> images=contentCache.listWithSort(false, project.uuid, "seq", true);
            for(int i = 0; i < images.size(); i++) {
                Content img=images.get(i);
                if (img.seq != i + 1) {
                    img.seq = i + 1;
                    contentCache.updateEntity(project.uuid, img);
                }
            }
        }
        updateEntityTracked(project.uuid, project, false);
        // Notifies after both the content updates and the project update.
        notifyChanged();
    }

    public Project findByName(String name) {
        QueryBuilder<Project, String> q= queryBuilder();
        try {
            Where<Project, String> where=q.where();
            where.eq("name", name);
            // Returns the first match, even if several projects share the name. Any query failure
            // is printed and gives null.
            return q.queryForFirst();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public Project findByVanityUrl(String vanityUrl) {
        QueryBuilder<Project, String> q= queryBuilder();
        try {
            Where<Project, String> where=q.where();
            where.eq("vanityUrl", "https://prototyper.example/" +vanityUrl);
            return q.queryForFirst();
        } catch (Exception e) {
            // A query failure is printed and null is returned, the same as no match.
            e.printStackTrace();
        }
        return null;
    }

    public void setAppIcon(Project entity, AppIcon icon) {
        entity.appIcon=icon;
        updateEntityTracked(entity.uuid, entity, false);
    }

    private class ContentHelper extends ChildSyncer<Content> {

        public ContentHelper(ContentCache cache) {
            super(cache);
        }

        @Override
        public Collection<Content> childrenOf(Entity parent) {
            Project proj=(Project) parent;
            // Contents are a project's images list.
            return proj.images;
        }

        @Override
        public boolean includeChild(Entity parent) {
            Project proj=(Project) parent;
            // Images are skipped for a metadata-only project, which does not carry them.
            return !proj.containsMetaDataOnly();
        }

        @Override
        public String toString()
        {
            return "Content Helper ";
        }
    }

    private class PropertyHelper extends ChildSyncer<Property> {

        public PropertyHelper(PropertyDao cache) {
            super(cache);
        }

        @Override
        public Collection<Property> childrenOf(Entity parent) {
            return ((Project) parent).properties;
        }
    }

    private class AppIconHelper extends ChildSyncer<AppIcon> {

        public AppIconHelper(AppIconCache cache) {
            super(cache);
        }

        @Override
        public Collection<AppIcon> childrenOf(Entity parent) {
            Project proj=(Project) parent;
            if (proj.appIcon != null) {
                // The single icon is wrapped as a one-element collection. A project without an
                // icon yields null.
                return Arrays.asList(proj.appIcon);
            } else {
                return null;
            }
        }

        @Override
        public String toString()
        {
            return "App Icon Helper ";
        }
    }

    @Override
    public int update(Project updated) {
        // a metadata-only project lacks these fields, so keep the stored ones
        Project original=queryForSameId(updated);
        if(updated.containsMetaDataOnly()) {
            updated.hotspotsDelta=original.hotspotsDelta;
            updated.totalSize= original.totalSize;
            updated.images=original.images;
        }
        if(updated.projectImage==null)
            updated.projectImage=original.projectImage;
        return super.update(updated);
    }

    @Override
    public int saveEntity(Project project) {
        // Only when projectImage is null is projectImageFileUri taken from the stored copy before
        // saving. The other fields are saved as given.
        if(project.projectImage==null) {
            Project original=queryForSameId(project);
            project.projectImageFileUri=original.projectImageFileUri;
        }
        return super.saveEntity(project);
    }
}
