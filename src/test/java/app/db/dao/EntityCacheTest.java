/*
 * Exercises the DAOs that DbHelper hands out: soft deletion of a project and its later purge,
 * applying a server copy of a project that renames, adds and drops screens, and hotspot clones
 * that point back at an owner. syncedProject, screen and cloneOf build the rows each test needs.
 * JUnit makes a new instance per test, so the DAO fields are fetched anew from DbHelper.get each
 * time, and releaseHelper runs after every test.
 */
package app.db.dao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.HotSpot;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.utils.DbHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import app.canvas.DeviceFrame;
import app.canvas.Orientation;
import app.canvas.TransitionType;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EntityCacheTest {

    private final DbHelper db = DbHelper.get(RuntimeEnvironment.getApplication());
    private final ProjectDao projects = db.getProjectDao();
    private final ContentCache contents = db.getContentDao();
    private final HotSpotDao hotspots = db.getHotSpotDao();

    @After
    public void release() {
        DbHelper.releaseHelper();
    }

    private Project syncedProject() {
        Project project = projects.createProject("p", DeviceFrame.NEXUS5, Orientation.PORTRAIT);
        // Gives the project a server id of 3 and saves it, so the later steps work on a project
        // the server already knows.
        project.id = 3;
        projects.update(project);
        return project;
    }

    private Content screen(Project project, String name, long serverId) {
        Content screen = new Content();
        screen.setParent(project);
        screen.name = name;
        screen.id = serverId;
        // addImages stores the screen under the project, and the server id set here is what
        // getServerIds reports later.
        contents.addImages(new Content[] { screen }, project);
        return screen;
    }

    private HotSpot cloneOf(HotSpot owner, Content onto) {
        HotSpot clone = new HotSpot();
        // A clone records its owner's uuid in clonedUuid, while an owner stores its own uuid
        // there.
        clone.clonedUuid = owner.uuid;
        return hotspots.bindHotspot(onto, clone, TransitionType.FADE, onto);
    }

    @Test
    public void softDeleteWaitsForThePurge() {
        Project project = syncedProject();

        // After markDeletedLater the row stays, with isDeleted set. It is hidden from listAll, its
        // properties list as empty, and a ModData row remains until purgeDeleted removes both the
        // project and that row.
        projects.markDeletedLater(project.uuid, project.uuid);

        assertTrue(projects.queryForId(project.uuid).isDeleted);
        assertTrue(projects.listAll(false, null).isEmpty());
        assertTrue(db.getPropertyDao().listAll(true, project.uuid).isEmpty());
        assertNotNull(db.getModDataDao().queryForId(project.uuid));

        projects.purgeDeleted();

        assertNull(projects.queryForId(project.uuid));
        assertNull(db.getModDataDao().queryForId(project.uuid));
    }

    @Test
    public void serverProjectUpdatesCreatesAndDeletesChildren() {
        Project project = syncedProject();
        Content kept = screen(project, "kept", 11);
        Content dropped = screen(project, "dropped", 12);

        // A copy read back from the database plays the server's version: its version is bumped,
        // one screen is renamed, one is new and one is left out.
        Project fromServer = projects.queryForId(project.uuid);
        fromServer.version++;
        Content renamed = contents.queryForId(kept.uuid);
        renamed.name = "renamed";
        Content added = new Content();
        added.setParent(fromServer);
        added.name = "added";
        fromServer.images = Arrays.asList(renamed, added);

        // diffEntity compares the stored rows with fromServer, and apply writes the result: the
        // renamed screen is updated, the new one inserted and the missing one deleted.
        projects.diffEntity(false, false, null, fromServer).apply();

        assertEquals("renamed", contents.queryForId(kept.uuid).name);
        assertEquals("added", contents.queryForId(added.uuid).name);
        assertNull(contents.queryForId(dropped.uuid));
        // After the apply the project lists exactly two property rows, and the kept screen has no
        // ModData row left.
        assertEquals(2, db.getPropertyDao().listAll(false, project.uuid).size());
        assertNull(db.getModDataDao().queryForId(kept.uuid));
    }

    @Test
    public void hotspotClonesFindTheirOwnerAndGoWithIt() {
        Project project = syncedProject();
        Content first = screen(project, "1", 11);
        Content second = screen(project, "2", 12);
        Content third = screen(project, "3", 13);
        HotSpot owner = new HotSpot();
        // The owner's clonedUuid is its own uuid and it carries server id 7. Clones made by
        // cloneOf point at that uuid.
        owner.clonedUuid = owner.uuid;
        owner.id = 7;
        hotspots.bindHotspot(first, owner, TransitionType.FADE, second);
        HotSpot cloneOnSecond = cloneOf(owner, second);
        HotSpot cloneOnThird = cloneOf(owner, third);

        // Given any clone's uuid, getServerIds returns the server ids of every screen the group
        // sits on: 11 from the owner's screen, plus 12 and 13 from the clones. The result is
        // sorted because the test does not rely on its order.
        long[] screens = hotspots.getServerIds(cloneOnThird.uuid);
        Arrays.sort(screens);
        assertArrayEquals(new long[] { 11, 12, 13 }, screens);
        assertEquals(owner.uuid, hotspots.resolveOriginal(cloneOnThird).uuid);

        // Removing one clone removes the whole group. Both clones are deleted outright, while the
        // owner, which has a server id, is only marked deleted and disappears from listAll for its
        // screen.
        hotspots.removeHotspots(project.uuid, cloneOnThird);

        assertNull(hotspots.queryForId(cloneOnSecond.uuid));
        assertNull(hotspots.queryForId(cloneOnThird.uuid));
        assertTrue(hotspots.queryForId(owner.uuid).isDeleted);
        assertTrue(hotspots.listAll(false, first.uuid).isEmpty());
    }
}
