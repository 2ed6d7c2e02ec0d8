/*
 * Stores projects and ties each one to its three child record types: contents, properties and an
 * app icon. Each set*Dao override hands its DAO to the base class and wraps it in a helper.
 * Indexes 0, 1 and 2 map to the same child type in getForeignReferenceDao and
 * getForeignReferenceHelper, and getForeignReferenceCount reports 3. The update overrides merge an
 * incoming project with the stored row, so partial data keeps stored fields.
 * createAndInsertNewProject builds a project and its two layout properties and inserts them in one
 * batch.
 */
package com.dorvoto.db.dao;

import android.net.Uri;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.dorvoto.db.entities.AppIcon;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.Entity;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.entities.Property;
import com.dorvoto.toolbox.DeviceFrame;
import com.dorvoto.toolbox.Orientation;
import com.dorvoto.toolbox.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

public class ProjectDao extends BaseDao<Project>
{

  public final static Uri URI = createUri("/projects");
  /**
   * Matches projectCategory 0. The static block below sets the values for both filters.
   */
  public final static BaseDao.EqualsFilter MY_PROJECTS_ONLY = new EqualsFilter();
  public final static BaseDao.EqualsFilter SHARED_PROJECTS_ONLY = new EqualsFilter();
  
  static {
    MY_PROJECTS_ONLY.addEq("projectCategory", 0);
    SHARED_PROJECTS_ONLY.addEq("projectCategory", 1);
  }
  
  /**
   * Each helper stays null until its setter runs, so getForeignReferenceHelper returns null for
   * that index before injection.
   */
  private ContentHelper contentHelper;
  private AppIconHelper appIconHelper;
  private PropertyHelper propertyHelper;

  public ProjectDao(Dao<Project, String> dao)
  {
    super(URI, dao);
  }

  @Override
  public void setContentDao(ContentDao contentDao)
  {
    super.setContentDao(contentDao);
    contentHelper = new ContentHelper(contentDao);
  }

  @Override
  public void setAppIconDao(AppIconDao appIconDao)
  {
    super.setAppIconDao(appIconDao);
    appIconHelper = new AppIconHelper(appIconDao);
  }

  @Override
  public void setPropertyDao(PropertyDao propertyDao)
  {
    super.setPropertyDao(propertyDao);
    propertyHelper = new PropertyHelper(propertyDao);
  }

  /**
   * If resequence is set, renumbers the parent's contents 1..n in list order and writes only the
   * rows that changed. For example, seqs 1, 3, 4 become 1, 2, 3 with two updates. The parent is
   * then saved and listeners are notified, with or without renumbering.
   */
  void notifyChildCountChange(Project parent, boolean resequence)
  {
    if (resequence) {
      List<Content> contentList = contentDao.queryForAll(false, parent.uuid, "seq", true);
      for (int i = 0; i < contentList.size(); i++)
      {
        Content content = contentList.get(i);
        if (content.seq != i + 1)
        {
          content.seq = i + 1; 
          contentDao.updateFromUser(parent.uuid, content);
        }
      }
    }
    updateFromUser(parent.uuid, parent, false);
    notifyChanges();
  }

  /**
   * Version or sequenceDelta changes always force an update. Stale content or a changed
   * hotspotsDelta only count when the incoming project is not metadata-only. For example, the same
   * version and deltas with isContentStale true force an update only in a full sync.
   */
  @Override
  public boolean isUpdateRequired(Project newItem, Project oldItem)
  {
    // versions or sequences differ
    boolean result = oldItem.version != newItem.version || !StringUtil.equals(oldItem.sequenceDelta, newItem.sequenceDelta);
    // only checking these two properties in full sync
    if (!result && !newItem.containsMetaDataOnly()) 
      result = oldItem.isContentStale || !StringUtil.equals(oldItem.hotspotsDelta, newItem.hotspotsDelta);
    return result;
  }

  /**
   * Saves the parent right away, so the icon link persists without a separate update call.
   */
  public void setAppIcon(Project parent, AppIcon appIcon)
  {
    parent.appIcon = appIcon;
    updateFromUser(parent.uuid, parent, false);
  }

  @Override
  public String findProjectId(Project item)
  {
    return item.uuid;
  }
  
  /**
   * Builds the full vanity URL by adding the hash to a fixed prefix. Returns the first match, or
   * null when nothing matches or the query throws.
   */
  public Project queryForVanityHash(String hash)
  {
    Project project = null;
    QueryBuilder<Project, String> qb = queryBuilder();
    try
    {
      qb.where().eq("vanityUrl", "https://app.example/" + hash);
      project = qb.queryForFirst();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return project;
  }

  /**
   * Returns the first row with that name, or null when there is none or the query throws.
   */
  public Project queryForName(String projectName)
  {
    Project project = null;
    QueryBuilder<Project, String> qb = queryBuilder();
    try
    {
      qb.where().eq("name", projectName);
      project = qb.queryForFirst();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return project;
  }

  /**
   * Expects a stored project with the same id, because oldProj is read without a null check.
   */
  @Override
  public int update(Project newProj)
  {
    Project oldProj = queryForSameId(newProj);
    // A metadata-only project has no usable totalSize or images, so these are copied from the
    // stored row.
    if (newProj.containsMetaDataOnly())
    {
      // if meta-data is supplied then the new delta should be the projects current delta
      newProj.hotspotsDelta = oldProj.hotspotsDelta;
      newProj.totalSize = oldProj.totalSize;
      newProj.images = oldProj.images;
    }
    if (newProj.projectImage == null) // no image supplied, keep the old one
      newProj.projectImage = oldProj.projectImage;
    return super.update(newProj);
  }

  /**
   * Only when no image is supplied is the stored projectImageFileUri carried over. An incoming
   * image leaves the new project's uri untouched.
   */
  @Override
  public int updateFromServer(Project newProj)
  {
    if (newProj.projectImage == null)
    {
      Project oldProj = queryForSameId(newProj);
      newProj.projectImageFileUri = oldProj.projectImageFileUri; // don't override existing uri if none
      // being set
    }
    return super.updateFromServer(newProj);
  }

  /**
   * Any orientation other than LANDSCAPE is stored as "portrait". Both properties point to the
   * project and are keyed by its uuid.
   */
  public Project createAndInsertNewProject(String projectName, final DeviceFrame deviceFrame, final Orientation orientation)
  {
    final Project project = new Project();
    project.name = projectName;
    project.dateCreated = new Date();
    project.dateModified = new Date();
    
    final Property frame = new Property();
    frame.setParent(project);
    frame.name = "ui-prj-frame";
    frame.value = deviceFrame.frameName();
    
    final Property orientationProperty = new Property();
    orientationProperty.setParent(project);
    orientationProperty.name = "ui-prj-orientation";
    orientationProperty.value = (orientation == Orientation.LANDSCAPE ? "landscape" : "portrait"); 
    
    project.properties = new ArrayList<Property>();
    project.properties.add(frame);
    project.properties.add(orientationProperty);
    
    // The batch creates the project first, then its properties. Only the property DAO is notified
    // inside it.
    callBatchTasks(new Callable<Void>() {
      @Override
      public Void call()
          throws Exception
      {
        createFromUser(project.uuid, project);
        propertyDao.createFromUser(project.uuid, orientationProperty);
        propertyDao.createFromUser(project.uuid, frame);
        propertyDao.notifyChanges();
        return null;
      }
    });
    
    return project;
  }

  @Override
  public BaseDao<?> getForeignReferenceDao(int index)
  {
    switch (index)
    {
    case 0:
      return contentDao;
    case 1:
      return propertyDao;
    case 2:
      return appIconDao;
    default:
      return null;
    }
  }

  @Override
  public int getForeignReferenceCount()
  {
    return 3;
  }

  /**
   * Always true, since a project is the top-level entity.
   */
  @Override
  public boolean isParentSynced(Project project)
  {
    return true;
  }

  @Override
  public ForeignReferenceHelper<?> getForeignReferenceHelper(int index)
  {
    return index == 0 ? contentHelper : index == 1 ? propertyHelper : index == 2 ? appIconHelper : null;
  }
  
  private class AppIconHelper extends ForeignReferenceHelper<AppIcon> 
  {

    public AppIconHelper(AppIconDao dao) 
    {
      super(dao);
    }

    @Override
    public Collection<AppIcon> findChildren(Entity parent)
    {
      // Returns a one-element list, or null when no icon is set.
      if (((Project)parent).appIcon != null)
        return Arrays.asList(((Project)parent).appIcon);
      else
        return null;
    }
    
    public String toString()
    {
      return "App Icon Helper ";
    }
    
  }

  private class ContentHelper extends ForeignReferenceHelper<Content>
  {
    public ContentHelper(ContentDao dao)
    {
      super(dao);
    }

    @Override
    public Collection<Content> findChildren(Entity parent)
    {
      // The images list, which update copies from the stored row for metadata-only projects.
      return ((Project) parent).images;
    }

    @Override
    public boolean updateChildren(Entity parent)
    {
      // Reports false for metadata-only projects, so their contents are not treated as updatable
      // children.
      return !((Project) parent).containsMetaDataOnly();
    }

    public String toString()
    {
      return "Content Helper ";
    }
    
  }

  private class PropertyHelper extends ForeignReferenceHelper<Property>
  {
    public PropertyHelper(PropertyDao dao)
    {
      super(dao);
    }

    @Override
    public Collection<Property> findChildren(Entity parent)
    {
      return ((Project) parent).properties;
    }

  }

}
