/*
 * Builds an in-memory graph from the local modification records: each project with its modified
 * contents, hotspots, properties and app icon. Every lookup is cached by uuid, so all mods that
 * name the same entity share one instance. A project loaded for the first time has its images,
 * properties and icon cleared, and a content its hotspots, so only modified children get attached.
 * The passes run in a fixed order: hotspots first, which may attach their parent contents to
 * projects, then contents, icons, properties and projects. Every matched mod loads its project, so
 * getDirtyList covers all affected projects.
 */
package com.dorvoto.sync.calls;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dorvoto.db.entities.AppIcon;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.Entity;
import com.dorvoto.db.entities.HotSpot;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.entities.Property;
import com.dorvoto.db.entities.UserMod;
import com.dorvoto.db.utils.DbHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Creates a structure of locally dirty objects linked together
 * to be synced.
 * 
 */
@SuppressLint("UseSparseArrays")
public class UnsyncedTree {

    /**
     * Caches keyed by uuid; they ensure each entity is read from the database once and linked as a
     * single instance.
     */
    private Map<String, Project> dirtyProjects = new HashMap<String, Project>();
    private Map<String, HotSpot> dirtyHotspots = new HashMap<String, HotSpot>();
    private Map<String, Property> dirtyProperties = new HashMap<String, Property>();
    private Map<String, Content> dirtyImages = new HashMap<String, Content>();
    private Map<String, AppIcon> dirtyIcons = new HashMap<String, AppIcon>();

	/**
	 * Holds the entities named directly by a mod. A content pulled in only as a hotspot's parent
	 * is not added.
	 */
	private Set<Entity> allUnsyncedIds = new HashSet<Entity>();


    public UnsyncedTree(Context context) {
    	DbHelper db = DbHelper.get(context);
    	
        // Mods are read once; each add pass scans the whole list and picks its own kind.
        List<UserMod> mods = db.getModDataDao().listMods();
        
        // Hotspots go first so that the contents pass can reuse, without duplicating, the contents
        // they attached. Their hotspot lists are not reset again, because findImageData clears
        // them only on first load.
        addHotspots(db, mods);
        addContents(db, mods);
        addAppIcon(db, mods);
        addProperties(db, mods);
        addProjects(db, mods);
        
        DbHelper.releaseHelper();
    }

	private void addAppIcon(DbHelper db, List<UserMod> mods) {
		for (UserMod mod : mods) {
        	if(mod.isAppIconEntity()) {
        		AppIcon appIcon = findAppIcon(db, mod.entityUid);
        		Project project = findProject(db, mod.projectUid);
        		
        		appIcon.setParent(project);
        		allUnsyncedIds.add(appIcon);
        		// A project holds a single icon, so when several icon mods hit one project the
        		// last one wins.
        		project.appIcon = appIcon;
        	}
        }	
	}

	private void addContents(DbHelper db, List<UserMod> mods) {
		for (UserMod mod : mods) {
            if(mod.isImageDataEntity()) {
                Content content = findImageData(db, mod.entityUid);
                Project project = findProject(db, mod.projectUid);
                content.setParent(project);
                allUnsyncedIds.add(content);
                if (project.images == null) project.images = new ArrayList<Content>();
                // Removing before adding keeps a content that was already attached through a
                // hotspot from being listed twice; it moves to the end instead.
                project.images.remove(content);
                // A deleted content gets a negative seq of minus the count of deleted images in
                // the list plus one. With two deleted images already present, it gets -3. The
                // content itself was removed just before, so it is not counted.
                if (content.isDeleted) content.seq = -(getNumSoftlyDeletedImages(project.images)+1);
                project.images.add(content);
            }
        }
	}

	private void addHotspots(DbHelper db, List<UserMod> mods) {
		for (UserMod mod : mods) {
            if(mod.isHotSpotEntity()) {
                HotSpot hotspot = findHotSpot(db, mod.entityUid);
                Project project = findProject(db, mod.projectUid);
                allUnsyncedIds.add(hotspot);

                Content content = findImageData(db, hotspot.getParentUid());
                
                if (project.images == null) project.images = new ArrayList<Content>();
                
                content.setParent(project);
                // Several hotspots can share one content, so it is added only once.
                if (!project.images.contains(content)) project.images.add(content);

                if (content.hotspots == null) content.hotspots = new ArrayList<HotSpot>();
                content.hotspots.add(hotspot);
                hotspot.setParent(content);
            }
        }
	}


    private void addProjects(DbHelper db, List<UserMod> mods) {
        for (UserMod mod : mods) {
            if(mod.isProjectEntity()) {
                // A project mod only needs the project to be in dirtyProjects, which findProject
                // already does.
                Project slimProject = findProject(db, mod.projectUid);
                allUnsyncedIds.add(slimProject);
            }
        }
    }

    private void addProperties(DbHelper db, List<UserMod> mods) {
        for (UserMod mod : mods) {
            if(mod.isPropertyEntity()) {
                Project slimProject = findProject(db, mod.projectUid);
                Property prop = findProperty(db, mod.entityUid);
                allUnsyncedIds.add(prop);
                if (slimProject.properties == null) slimProject.properties = new ArrayList<Property>();
                prop.setParent(slimProject);
                slimProject.properties.add(prop);
            }
        }
    }

	private AppIcon findAppIcon(DbHelper db, String uuid) {
		AppIcon appIcon = dirtyIcons.get(uuid);
		if(appIcon==null) {
			appIcon = db.getAppIconDao().findByUuid(uuid);
			dirtyIcons.put(uuid, appIcon);
		}
		return appIcon;
	}

	private HotSpot findHotSpot(DbHelper db, String uuid) {
        HotSpot hotspot = dirtyHotspots.get(uuid);
        if(hotspot==null) {
        	hotspot = db.getHotSpotDao().findByUuid(uuid);
            dirtyHotspots.put(uuid, hotspot);
        }
        return hotspot;
    }

	private Content findImageData(DbHelper db, String uuid) {
        Content Content = dirtyImages.get(uuid);
        if(Content==null) {
        	Content = db.getContentDao().findByUuid(uuid);
            Content.hotspots = null;
            dirtyImages.put(uuid, Content);
        }
        return Content;
    }


    private Project findProject(DbHelper db, String uuid) {
        Project slimProject = dirtyProjects.get(uuid);
        if(slimProject==null) {
            slimProject = db.getProjectDao().findByUuid(uuid);
            // The project's children are cleared so that only modified ones get re-attached by the
            // passes.
            slimProject.images = null;
            slimProject.properties = null;
            slimProject.appIcon = null;
            dirtyProjects.put(uuid, slimProject);
        }
        return slimProject;
    }

    private Property findProperty(DbHelper db, String uuid) {
        Property prop = dirtyProperties.get(uuid);
        if(prop==null) {
            prop = db.getPropertyDao().findByUuid(uuid);
            dirtyProperties.put(uuid, prop);
        }
        return prop;
    }

    private int getNumSoftlyDeletedImages(Collection<Content> imgs) {
        int num = 0;
        for (Content img : imgs) if (img.isDeleted) num++;
        return num;
    }

    /**
     * Only cached contents are checked, including those loaded as a hotspot's parent. Matching
     * contents have a canvas file URI but no canvas id yet.
     */
    protected Collection<Content> getContentRequiringEsCanvasId()
    {
        Collection<Content> contents = dirtyImages.values();
        Collection<Content> result = new ArrayList<Content>();
        for(Content content : contents) {
            if (content.esCanvasFileUri!=null && content.esCanvasId==null) {
                result.add(content);
            }
        }
        return result;
    }

    public Collection<Project> getDirtyList() {
        return dirtyProjects.values();
    }

    /**
     * True only when no mod matched any kind, since each matched mod loads its project.
     */
    public boolean isEmpty() {
        return(getDirtyList().isEmpty());
    }

    @Override
    public String toString() {
        // Counts the cached objects of each kind; icons are not counted.
        return "Unsynced: Proj="+dirtyProjects.size()+" Img="+dirtyImages.size()+" Props="+dirtyProperties.size()+" Hotspots="+dirtyHotspots.size();
    }
}
