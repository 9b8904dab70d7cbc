/*
 * Tests the Link form that follows an upload. Before each test the MIDlet uploads root1/photo.jpg
 * to upwap on HostingServer, and standard output is captured so that sms() sees what the SMS
 * connection printed.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.stream.Collectors;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LinkFormTest {

    private HostingServer server;

    private PrintStream stdout = System.out;

    private ByteArrayOutputStream printed = new ByteArrayOutputStream();

    private Form form;

    @Before
    public void showTheLinkOfAnUpload() throws Exception {
        Phone.start();
        server = new HostingServer();
        form = (Form) Phone.upload("upwap", "Link");
        // Output is captured only once the form is on show.
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void stop() throws Exception {
        // Standard output is restored before the server is closed.
        System.setOut(stdout);
        server.close();
    }

    private String sms() {
        // Only "SMS to " lines count, so an empty string means no message was sent.
        return printed.toString().lines().filter(line -> line.startsWith("SMS to ")).collect(Collectors.joining("\n"));
    }

    @Test
    public void sendsTheLinkBySms() throws Exception {
        ((TextField) form.get(1)).setString("+79001234567");
        Phone.press("Send");
        Phone.waitFor("root1/");
        // The message text must equal the link in item 0 of the form.
        assertEquals("SMS to +79001234567: " + ((TextField) form.get(0)).getString(), sms());
    }

    @Test
    public void sendWithoutNumberTellsWhyThenShowsTheForm() throws Exception {
        Phone.press("Send");
        Alert alert = (Alert) Phone.waitFor("Exception:");
        // An empty number makes the SMS connection throw, and that message is shown in an alert
        // titled "Exception:".
        assertEquals("No phone number in the address sms://", alert.getString());
        Phone.press("OK");
        Phone.waitFor("Link");
        assertEquals("", sms());
    }

    @Test
    public void closeShowsTheFilesAndSendsNothing() throws Exception {
        Phone.press("Close");
        Phone.waitFor("root1/");
        assertEquals("", sms());
    }
}
