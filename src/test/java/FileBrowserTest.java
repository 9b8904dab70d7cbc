/*
 * Drives the MIDlet's file browser through Phone on the headless emulator. Each test starts on the
 * root list titled "My phone", picks list items or presses soft keys, and waits for the screen
 * with the expected title. The tests cover the roots and their icons, going into folders and back
 * through "../", a folder removed after it was listed, the About alert, Exit, the destination list
 * and pause/resume.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Set;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class FileBrowserTest {

    @Before
    public void start() throws Exception {
        // mkdirs keeps folders that already exist, so the docs folder that one test deletes is
        // back for the next.
        Phone.start();
    }

    @Test
    public void startShowsTheRoots() throws Exception {
        List roots = (List) Phone.waitFor("My phone");
        assertEquals(2, roots.size());
        // Sets make the order of the roots free. Two equal names would make Set.of throw, which
        // fails the test.
        assertEquals(Set.of("root1/", "root2/"), Set.of(roots.getString(0), roots.getString(1)));
        List folder = (List) Phone.select("root1/", "root1/");
        assertNotNull(roots.getImage(0));
        // Both roots show one image object. The loop below demands that, in root1/, just the names
        // ending in "/" use that object, so photo.jpg must get another image.
        assertSame(roots.getImage(0), roots.getImage(1));
        for (int i = 0; i < folder.size(); i++) {
            assertEquals(folder.getString(i), folder.getString(i).endsWith("/"), folder.getImage(i) == roots.getImage(0));
        }
        // The current screen is now the root1/ list, so these commands are checked on a folder
        // list.
        assertNotNull(Phone.command("Exit"));
        assertNotNull(Phone.command("About..."));
    }

    @Test
    public void browsesIntoFoldersAndBack() throws Exception {
        Phone.waitFor("My phone");
        List folder = (List) Phone.select("root1/", "root1/");
        assertEquals("../", folder.getString(0));
        // The three entries are "../", docs/ and photo.jpg.
        assertEquals(3, folder.size());
        assertEquals("../", ((List) Phone.select("docs/", "root1/docs/")).getString(0));
        Phone.select("../", "root1/");
        Phone.select("../", "My phone");
    }

    @Test
    public void folderThatCannotBeListedStillLeadsBack() throws Exception {
        Phone.waitFor("My phone");
        Phone.select("root1/", "root1/");
        // The docs/ entry stays on show after the folder is gone. Selecting it must still open a
        // screen whose "../" leads back.
        new File(Phone.STORAGE, "root1/docs").delete();
        Phone.select("docs/", "root1/docs/");
        Phone.select("../", "root1/");
    }

    @Test
    public void aboutShowsTheAuthorAndGoesBack() throws Exception {
        Phone.waitFor("My phone");
        Phone.press("About...");
        Alert about = (Alert) Phone.waitFor("About...");
        assertEquals("Ivanov I.I.\r\nt. Exampleville, 2008", about.getString());
        assertNotNull(about.getImage());
        Phone.press("OK");
        Phone.waitFor("My phone");
    }

    @Test
    public void exitDestroysTheMIDlet() throws Exception {
        Phone.waitFor("My phone");
        Phone.press("Exit");
        // Exit hands control back to MicroEmulator's Launcher.
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    @Test
    public void choosingAFileAsksForTheDestination() throws Exception {
        Phone.waitFor("My phone");
        Phone.select("root1/", "root1/");
        List destinations = (List) Phone.select("photo.jpg", "Destination:");
        assertEquals("upwap zalil depositfiles", destinations.getString(0) + " " + destinations.getString(1)
                + " " + destinations.getString(2));
        Phone.press("Cancel");
        Phone.waitFor("root1/");
    }

    @Test
    public void resumeShowsTheScreenOnShowWhenPaused() throws Exception {
        Phone.waitFor("My phone");
        Phone.select("root1/", "root1/");
        Phone.select("photo.jpg", "Destination:");
        // pauseApp followed by startApp must leave the destination list on show rather than the
        // start screen.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Phone.waitFor("Destination:");
    }
}
