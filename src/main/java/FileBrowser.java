import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class FileBrowser implements CommandListener {

    /**
     * Set in the static block; a load error is swallowed, which leaves the icon null.
     */
    private static Image folderIcon;

    private static Image fileIcon;

    private Display display;

    private App midlet;

    private List fileList;

    /**
     * Empty for the roots, otherwise a folder path ending in a slash, such as "E:/Photos/".
     */
    private String currentPath = "";

    private Command exitCommand = new Command("Exit", Command.BACK, 0);

    private Command selectCommand = new Command("Select", Command.OK, 0);

    private Command aboutCommand = new Command("About...", Command.OK, 0);

    private List destinationList;

    private Command cancelCommand = new Command("Cancel", Command.CANCEL, 0);

    private Command okCommand = new Command("Ok", Command.OK, 0);

    static {
        try {
            folderIcon = Image.createImage("/folder.png");
            fileIcon = Image.createImage("/file.png");
        } catch (IOException ex) {
        }
    }

    public FileBrowser(Display display, App midlet) {
        super();

        this.display = display;
        this.midlet = midlet;
        this.refreshList();

        // Label order fixes the destination index passed to UploadForm.
        String items[] = new String[] {"upwap", "zalil", "depositfiles"};
        this.destinationList = new List("Destination:", List.IMPLICIT, items, null);
        this.destinationList.addCommand(this.cancelCommand);
        this.destinationList.setSelectCommand(this.okCommand);
        this.destinationList.setCommandListener(this);
    }

    public final Displayable getScreen() {
        return this.fileList;
    }

    /**
     * Replaces fileList with a new List on each call, so getScreen returns a different object
     * afterwards.
     */
    private void refreshList() {
        Enumeration enumeration;

        if (!this.currentPath.equals("")) {
            this.fileList = new List(this.currentPath, List.IMPLICIT);
        } else {
            this.fileList = new List("My phone", List.IMPLICIT);
        }
        this.fileList.addCommand(this.exitCommand);
        this.fileList.addCommand(this.aboutCommand);
        this.fileList.setSelectCommand(this.selectCommand);
        this.fileList.setCommandListener(this);

        // A listing failure leaves enumeration null, so only "../" is shown, or nothing at the
        // root.
        if (this.currentPath.equals("")) {
            try {
                enumeration = FileSystemRegistry.listRoots();
            } catch (Exception exn) {
                enumeration = null;
            }
        } else {
            FileConnection fileConnection = null;

            // Shown in every non-root folder, even if listing fails.
            this.fileList.append("../", folderIcon);
            try {
                String folderURL = "file:///" + this.currentPath;
                fileConnection = (FileConnection) Connector.open(folderURL,
                        Connector.READ);
                // Directory names come back ending in a slash, which the loop below uses to choose
                // the icon.
                enumeration = fileConnection.list("*", true);
                fileConnection.close();
            } catch (Exception exn) {
                enumeration = null;

                try {
                    if (fileConnection != null) {
                        fileConnection.close();
                    }
                } catch (IOException ioexn) {
                }
            }
        }

        if (enumeration != null) {
            while (enumeration.hasMoreElements()) {
                String filename = "" + enumeration.nextElement();
                if (!filename.endsWith("/")) {
                    this.fileList.append(filename, fileIcon);
                } else {
                    this.fileList.append(filename, folderIcon);
                }
            }
        }
    }

    public final void commandAction(Command c, Displayable s) {
        // For Ok this still points at the file picked before the destination list appeared.
        int index = this.fileList.getSelectedIndex();

        if (c == this.exitCommand) {
            this.midlet.exit();
        } else if (c == this.selectCommand) {
            if (index != -1) {
                // Upper-cased only for comparison; the path below uses the original text.
                String selectedName = this.fileList.getString(index).toUpperCase();
                if (selectedName.equals("../")) {
                    // drop the trailing slash, then cut back to the parent directory
                    String tmp = this.currentPath.substring(0, this.currentPath.length() - 1);
                    // Example: "E:/Photos/" gives tmp "E:/Photos", k is 3 and the path becomes
                    // "E:/"; from "E:/", lastIndexOf gives -1, k is 0 and the path becomes empty,
                    // which returns to the roots.
                    int k = tmp.lastIndexOf('/') + 1;
                    this.currentPath = tmp.substring(0, k);

                    this.refreshList();
                    this.display.setCurrent(this.fileList);
                } else if (selectedName.endsWith("/")) {
                    this.currentPath = this.currentPath + this.fileList.getString(index);

                    this.refreshList();
                    this.display.setCurrent(this.fileList);
                } else {
                    // Any entry without a trailing slash counts as a file.
                    showDestinationPicker();
                }
            }
        } else if (c == this.aboutCommand) {
            Alert about = new Alert(this.aboutCommand.getLabel());
            about.setTimeout(Alert.FOREVER);
            about.setString("Ivanov I.I.\r\nt. Exampleville, 2008");

            try {
                Image image = Image.createImage("/splash.png");
                about.setImage(image);
            } catch (IOException ioexn) {
            }

            // The file list returns once the alert is dismissed.
            this.display.setCurrent(about, this.fileList);
        } else if (c == this.cancelCommand) {
            this.display.setCurrent(this.fileList);
        } else if (c == this.okCommand) {
            String filename = "/" + this.currentPath + this.fileList.getString(index);
            new UploadForm(this.display, this, filename, this.destinationList.getSelectedIndex());
        }
    }

    private void showDestinationPicker() {
        this.display.setCurrent(this.destinationList);
    }
}
