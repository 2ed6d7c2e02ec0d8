/*
 * Opens the app's SQLite database through ORMLite's open helper. The constructor builds one DAO or
 * cache wrapper per table, cross-wires five of them, and exposes all of them through getters.
 * onCreate creates every class in tables. onUpgrade applies raw ALTER TABLE steps, each guarded by
 * the old version, so an install several versions behind runs every later step in order. clearAll
 * and clearUser empty tables, drop the wrappers' object caches and then notify listeners.
 * Instances come from get and are returned through releaseHelper, which share OpenHelperManager's
 * reference count.
 */
package com.dorvoto.db.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.db.dao.AppIconCache;
import app.db.dao.CanvasImageCache;
import app.db.dao.ContentCache;
import app.db.dao.EntityCache;
import app.db.dao.HotSpotDao;
import app.db.dao.ProjectDao;
import app.db.dao.PropertyDao;
import app.db.dao.UserDao;
import app.db.dao.UserModDao;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import com.dorvoto.db.entities.AppIcon;
import com.dorvoto.db.entities.CanvasImage;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.HotSpot;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.entities.Property;
import com.dorvoto.db.entities.User;
import com.dorvoto.db.entities.UserMod;

import java.sql.SQLException;

public class DbHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "marvel.db";

    /**
     * On an existing install with a lower stored number, raising this makes SQLite call onUpgrade
     * with the old number as oldVersion. Each schema change therefore needs its own oldVersion < N
     * block there.
     */
    private static final int DATABASE_VERSION = 106;
    /**
     * All tables: for now have to add new entity types here
     */
    private final Class<?>[] tables = {Project.class, Content.class, HotSpot.class, Property.class, User.class, AppIcon.class, UserMod.class, CanvasImage.class};
    /**
     * These are assigned in constructor order. If a getDao call throws SQLException, the exception
     * is only printed, and the fields after that point stay null.
     */
    private AppIconCache appIconDao;
    private PropertyDao propertyDao;
    private HotSpotDao hotSpotDao;
    private ContentCache contentDao;
    private ProjectDao projectDao;
    private UserModDao userModDao;
    private UserDao userDao;
    private CanvasImageCache canvasImgDao;

    public DbHelper(final Context context) {

        // Passing null as the cursor factory selects the default one.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        try {

            // Create all specific dao's with reference to the table
            final Dao spotDao = getDao(Property.class);
            propertyDao = new PropertyDao(spotDao);
            propertyDao.setContext(context);
            final Dao projectDao = getDao(Project.class);
            this.projectDao = new ProjectDao(projectDao);
            this.projectDao.setContext(context);
            final Dao contentDao = getDao(Content.class);
            this.contentDao = new ContentCache(contentDao);
            this.contentDao.setContext(context);
            final Dao hotSpotDao = getDao(HotSpot.class);
            this.hotSpotDao = new HotSpotDao(hotSpotDao);
            this.hotSpotDao.setContext(context);
            final Dao appIconDao = getDao(AppIcon.class);
            this.appIconDao = new AppIconCache(appIconDao);
            this.appIconDao.setContext(context);
            final Dao userModDao = getDao(UserMod.class);
            this.userModDao = new UserModDao(userModDao);
            final Dao userDao = getDao(User.class);
            this.userDao = new UserDao(userDao);
            this.userDao.setContext(context);
            final Dao canvasImageDao = getDao(CanvasImage.class);
            canvasImgDao = new CanvasImageCache(canvasImageDao);
            // Add all dao's as possible references
            // If not done DaoIds will be null for relations between tables
            this.projectDao.setContentCache(this.contentDao);
            // This runs only after every wrapper is built, because each cache receives references
            // to all the others. Run any earlier, the wrappers built later would be handed over as
            // null. The user and canvas-image wrappers get no references.
            addDaoRefererences(this.projectDao);
            addDaoRefererences(this.hotSpotDao);
            addDaoRefererences(this.appIconDao);
            addDaoRefererences(this.contentDao);
            addDaoRefererences(propertyDao);
        } catch (final SQLException e) {

            e.printStackTrace();
        }
    }

    /**
     * Every listed cache gets all the others, itself included.
     */
    private void addDaoRefererences(final EntityCache<?> cache) {

        // Every cache receives the same instances held in these fields, with userModDao serving as
        // its unsynced store.
        cache.setAppIconCache(appIconDao);
        cache.setContentCache(contentDao);
        cache.setProjectCache(projectDao);
        cache.setHotSpotDao(hotSpotDao);
        cache.setPropertyDao(propertyDao);
        cache.setUnsyncedStore(userModDao);
    }

    public static DbHelper get(final Context context) {

        // OpenHelperManager hands out one shared helper and counts each call, so every get should
        // be matched by a releaseHelper.
        return OpenHelperManager.getHelper(context, DbHelper.class);
    }

    public static void releaseHelper() {

        // Lowers the shared count; the helper is closed once the count reaches zero.
        OpenHelperManager.releaseHelper();
    }

    public void clearAll() {

        // Each table is cleared on its own. A failure is printed and the loop continues, so the
        // tables after it are still cleared.
        for (final Class<?> clazz : tables) {

            try {

                TableUtils.clearTable(connectionSource, clazz);
            } catch (final SQLException e) {

                e.printStackTrace();
            }
        }

        // In-memory objects are dropped after their rows are deleted, so cached entities do not
        // outlive the data.
        appIconDao.clearObjectCache();
        projectDao.clearObjectCache();
        contentDao.clearObjectCache();
        hotSpotDao.clearObjectCache();
        propertyDao.clearObjectCache();
        userModDao.clearObjectCache();
        userDao.clearObjectCache();
        canvasImgDao.clearObjectCache();

        // Listeners hear about the change only once the tables and the caches are both empty, so
        // any reload they trigger finds no stale rows.
        appIconDao.notifyChanged();
        projectDao.notifyChanged();
        contentDao.notifyChanged();
        hotSpotDao.notifyChanged();
        propertyDao.notifyChanged();
        // User changes use their own notification method.
        userDao.notifyUserChanged();
    }

    public void clearUser() {

        try {

            // Only the User table is cleared; projects and their content stay in place.
            TableUtils.clearTable(connectionSource, User.class);
        } catch (final SQLException e) {

            e.printStackTrace();
        }

        userDao.clearObjectCache();
        userDao.notifyUserChanged();
    }

    /**
     * Each getter returns the wrapper built in the constructor, which is null if construction
     * stopped before it.
     */
    public AppIconCache getAppIconDao() {

        return appIconDao;
    }

    public CanvasImageCache getCanvasImgDao() {

        return canvasImgDao;
    }

    public ContentCache getContentDao() {

        return contentDao;
    }

    public HotSpotDao getHotSpotDao() {

        return hotSpotDao;
    }

    public UserModDao getModDataDao() {

        return userModDao;
    }

    public ProjectDao getProjectDao() {

        return projectDao;
    }

    public PropertyDao getPropertyDao() {

        return propertyDao;
    }

    public UserDao getUserDao() {

        return userDao;
    }

    @Override
    public void onCreate(final SQLiteDatabase db, final ConnectionSource connectionSource) {

        try {

            // Only the classes listed in tables get a table, so a new entity type must be added to
            // that array.
            for (final Class<?> clazz : tables) {

                TableUtils.createTable(connectionSource, clazz);
            }
        } catch (final SQLException e) {

            // onCreate cannot throw SQLException, so the error is rethrown unchecked and stops
            // database creation instead of being ignored.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final ConnectionSource connectionSource, final int oldVersion, final int newVersion) {

        // These are separate ifs, not else-ifs. An install at version 99 therefore runs every
        // block from 100 through 106, in that order.
        if (oldVersion < 100) {

            final RuntimeExceptionDao hotspotDao = getHotSpotDao();
            // executeRaw on a RuntimeExceptionDao throws an unchecked exception when SQL fails,
            // which aborts the remaining upgrade steps.
            hotspotDao.executeRaw("ALTER TABLE 'HotSpot' ADD COLUMN 'clonedUuid' INTEGER;");
            hotspotDao.executeRaw("CREATE INDEX 'marvel.db' ON 'HotSpot' ('clonedUuid');");
        }
        if (oldVersion < 101) {

            final RuntimeExceptionDao userDao = getUserDao();
            userDao.executeRaw("ALTER TABLE 'User' ADD COLUMN 'dropboxId' INTEGER;");
            userDao.executeRaw("ALTER TABLE 'User' ADD COLUMN 'dropboxEmail' INTEGER;");
            // The column default sets dropboxConnected to 1 on existing user rows.
            userDao.executeRaw("ALTER TABLE 'User' ADD COLUMN 'dropboxConnected' BOOLEAN DEFAULT 1;");
            userDao.executeRaw("ALTER TABLE 'User' ADD COLUMN 'hasPassword' BOOLEAN;");
        }
        if (oldVersion < 102) {

            final RuntimeExceptionDao hotSpotDao = getHotSpotDao();
            // The returned counts are only used in the log line below.
            final int res1 = hotSpotDao.executeRaw("ALTER TABLE 'HotSpot' ADD COLUMN 'anchorYPos' INTEGER;");
            final int res2 = hotSpotDao.executeRaw("ALTER TABLE 'HotSpot' ADD COLUMN 'maintainScroll' BOOLEAN;");
            final int res3 = hotSpotDao.executeRaw("ALTER TABLE 'HotSpot' ADD COLUMN 'stayOnPage' BOOLEAN;");

            System.out.println("DB upgrade OK " + oldVersion + " to " + newVersion + " res1=" + res1 + " res2=" + res2 + " res3=" + res3);
        }
        if (oldVersion < 103) {

            final RuntimeExceptionDao projectDao = getProjectDao();
            // DEFAULT 0 places existing projects in CATEGORY_MY_PROJECT.
            final int res1 = projectDao.executeRaw("ALTER TABLE 'Project' ADD COLUMN 'projectCategory' INTEGER DEFAULT 0;");
            // executeRaw runs the statement as written, so this HotSpot change works even though
            // it goes through the project wrapper.
            final int res2 = projectDao.executeRaw("ALTER TABLE 'HotSpot' ADD COLUMN 'smoothScroll' BOOLEAN DEFAULT 0;");

            System.out.println("DB upgrade OK " + oldVersion + " to " + newVersion + " res1=" + res1 + " res2=" + res2);
        }
        if (oldVersion < 104) {

            final RuntimeExceptionDao projectDao = getProjectDao();
            final int res1 = projectDao.executeRaw("ALTER TABLE 'HotSpot' ADD COLUMN 'overlayX' INTEGER DEFAULT 0;");
            final int res2 = projectDao.executeRaw("ALTER TABLE 'HotSpot' ADD COLUMN 'overlayY' INTEGER DEFAULT 0;");
            final int res3 = projectDao.executeRaw("ALTER TABLE 'HotSpot' ADD COLUMN 'isOverlay' BOOLEAN DEFAULT 0;");
            final int res4 = projectDao.executeRaw("ALTER TABLE 'HotSpot' ADD COLUMN 'overlayPosition' INTEGER DEFAULT 0;");
            final int res5 = projectDao.executeRaw("ALTER TABLE 'HotSpot' ADD COLUMN 'overlayBackgroundColour' TEXT;");

            System.out.println(
                    "DB upgrade OK " + oldVersion + " to " + newVersion + " res1=" + res1 + " res2=" + res2 + " res3=" + res3 + " res4=" + res4 + " res5=" + res5);
        }

        if (oldVersion < 105) {

            final RuntimeExceptionDao hotspotDao = getHotSpotDao();
            // Existing hotspots get a timer of 0.
            final int res1 = hotspotDao.executeRaw("ALTER TABLE 'HotSpot' ADD COLUMN 'timer' FLOAT DEFAULT 0;");

            System.out.println("DB upgrade OK " + oldVersion + " to " + newVersion + " res1=" + res1);
        }

        if (oldVersion < 106) {

            final RuntimeExceptionDao contentDao = getContentDao();
            final int res1 = contentDao.executeRaw("ALTER TABLE 'Content' ADD COLUMN 'esCanvasId' TEXT;");
            final int res2 = contentDao.executeRaw("ALTER TABLE 'Content' ADD COLUMN 'esCanvasFileUri' TEXT;");
            // uploadState is declared in ContentBase, so both the Content and AppIcon tables need
            // this column.
            contentDao.executeRaw("ALTER TABLE 'Content' ADD COLUMN 'uploadState' INTEGER DEFAULT 0;");
            contentDao.executeRaw("ALTER TABLE 'AppIcon' ADD COLUMN 'uploadState' INTEGER DEFAULT 0;");

            System.out.println("DB upgrade OK " + oldVersion + " to " + newVersion + " res1=" + res1 + " res2=" + res2);

            // Add CanvasImage table
            try {

                // onCreate runs only on fresh installs, so an upgraded install gets the
                // CanvasImage table only from this step.
                TableUtils.createTable(connectionSource, CanvasImage.class);
            } catch (final SQLException e) {

                throw new RuntimeException(e);
            }
        }
    }
}
