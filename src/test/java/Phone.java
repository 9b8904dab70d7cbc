import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Runs the MIDlet in MicroEmulator's headless mode and does what its user does: reads the screen,
 * picks list items and presses soft keys.
 */
final class Phone {

    // The phone's storage: each folder in it is a root (the tests' user.home is target/phone)
    static final File STORAGE = new File(System.getProperty("user.home"), ".microemulator/filesystem");

    /**
     * Starts the MIDlet on a phone whose storage holds root1/docs/, root1/photo.jpg and root2/
     */
    static byte[] start() throws IOException {
        new File(STORAGE, "root1/docs").mkdirs();
        new File(STORAGE, "root2").mkdirs();
        byte[] photo = new byte[5000];
        for (int i = 0; i < photo.length; i++) {
            // i * 7 runs through all 256 byte values in each block of 256, and i / 256 shifts each
            // block. For example, byte 0 is 0 and byte 256 is (byte) (1792 + 1) = 1. A transfer
            // that alters any byte value fails the comparison.
            photo[i] = (byte) (i * 7 + i / 256);
        }
        FileOutputStream out = new FileOutputStream(new File(STORAGE, "root1/photo.jpg"));
        out.write(photo);
        out.close();
        Headless.main(new String[] {"--impl", "org.microemu.cldc.file.FileSystem", "App"});
        return photo;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable screen() {
        return display().getCurrent();
    }

    /**
     * Waits until the screen with this title is on show, and gives it
     */
    static Displayable waitFor(String title) throws InterruptedException {
        // first let the phone show what it was asked to before now
        CountDownLatch shown = new CountDownLatch(1);
        display().getDisplay().callSerially(shown::countDown);
        shown.await();
        // Poll up to 200 times at 50 ms, about 10 s, since some screens come later from other
        // threads, such as an upload's.
        for (int i = 0; i < 200; i++) {
            Displayable screen = screen();
            if (screen != null && title.equals(screen.getTitle())) {
                return screen;
            }
            Thread.sleep(50);
        }
        fail("No screen \"" + title + "\", but \"" + screen().getTitle() + "\"");
        return null;
    }

    /**
     * The soft-key command of the screen on show with this label, or null
     */
    static Command command(String label) {
        for (Object ui : display().getCurrentUI().getCommandsUI()) {
            // Labels must match exactly, and the first command with the label is the one returned.
            if (((CommandUI) ui).getCommand().getLabel().equals(label)) {
                return ((CommandUI) ui).getCommand();
            }
        }
        return null;
    }

    static void press(String label) {
        Command command = command(label);
        assertNotNull("No command " + label, command);
        // This hands the command to the screen's listener, as a soft-key press would.
        display().commandAction(command, screen());
    }

    /**
     * Highlights the item of the list on show and presses FIRE, then waits for the screen with the title
     */
    static Displayable select(String item, String title) throws InterruptedException {
        List list = (List) screen();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(item)) {
                list.setSelectedIndex(i, true);
                // Highlighting alone does nothing. The FIRE press makes the list act on the
                // highlighted item.
                display().keyPressed(-5);
                return waitFor(title);
            }
        }
        fail("No item " + item);
        return null;
    }

    /**
     * Chooses root1/photo.jpg and the destination, and waits for the screen with the title
     */
    static Displayable upload(String destination, String title) throws InterruptedException {
        // The walk starts from the roots, so the roots screen must be on show or about to be.
        waitFor("My phone");
        select("root1/", "root1/");
        select("photo.jpg", "Destination:");
        return select(destination, title);
    }
}
