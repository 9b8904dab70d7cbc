/*
 * Uploads root1/photo.jpg through the MIDlet to each destination on HostingServer, checks the
 * shape of the link on the Link form, and fetches the link to compare the bytes. Two more tests
 * break the server: nothing listening on port 80, and a listener that answers 503 with no link.
 * Each failure must show an alert and then lead back to the root1/ list.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UploadTest {

    private byte[] photo;

    private HostingServer server;

    @Before
    public void start() throws Exception {
        // Keeps the 5000 bytes that Phone.start wrote, for the comparison after the download.
        photo = Phone.start();
        server = new HostingServer();
    }

    @After
    public void stop() throws Exception {
        server.close();
    }

    /**
     * Uploads root1/photo.jpg, checks the link that the Link form shows and that it gives the file back
     */
    private void uploadAndFetch(String destination, String linkPattern) throws Exception {
        String link = ((TextField) ((Form) Phone.upload(destination, "Link")).get(0)).getString();
        assertTrue(link, link.matches(linkPattern));
        // HostingServer serves a stored file by the last path segment of the link.
        try (InputStream in = new URL(link).openStream()) {
            assertArrayEquals(photo, in.readAllBytes());
        }
    }

    @Test
    public void uploadsToUpwap() throws Exception {
        uploadAndFetch("upwap", "http://www\\.upwap\\.ru/\\w+");
    }

    @Test
    public void uploadsToZalil() throws Exception {
        // The link has to be on slil.ru, not the zalil.ru page that the server's Location header
        // names.
        uploadAndFetch("zalil", "http://slil\\.ru/\\w+");
    }

    @Test
    public void uploadsToDepositfiles() throws Exception {
        // The server gives this link only to an upload carrying an id from an earlier GET of /ru/.
        uploadAndFetch("depositfiles", "http://depositfiles\\.com/files/\\w+");
    }

    @Test
    public void uploadWithoutServerTellsTheErrorThenShowsTheFiles() throws Exception {
        // close joins the accept thread, so port 80 is free and the connection is refused.
        server.close();
        Alert alert = (Alert) Phone.upload("upwap", "Exception:");
        assertEquals("Connection refused", alert.getString());
        Phone.press("OK");
        Phone.waitFor("root1/");
    }

    @Test
    public void uploadWithoutLinkInTheAnswerTellsTheAnswerThenShowsTheFiles() throws Exception {
        server.close();
        // Binding port 80 here works only because the server was closed first.
        try (ServerSocket busy = new ServerSocket(80, 50, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket socket = busy.accept()) {
                    // Sends a status line with no link, ends its output, then reads until the
                    // client closes.
                    socket.getOutputStream().write("HTTP/1.0 503 Service Unavailable\r\n\r\n".getBytes());
                    socket.shutdownOutput();
                    socket.getInputStream().readAllBytes();
                } catch (IOException e) {
                }
            }).start();
            Alert alert = (Alert) Phone.upload("zalil", "Exception:");
            assertEquals("No link: HTTP/1.0 503 Service Unavailable", alert.getString());
            Phone.press("OK");
            Phone.waitFor("root1/");
        }
    }
}
