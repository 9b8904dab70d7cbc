import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

/**
 * Uploads a file to a file hosting service and shows the progress
 */
public final class UploadForm extends Form implements Runnable {
    /**
     * Target for the progress form, the result link form and error alerts; it is passed on to each
     * LinkForm built after an upload.
     */
    private Display display;
    /**
     * Supplies the screen that an error alert returns to once dismissed, and is handed to each
     * LinkForm.
     */
    private FileBrowser navigator;
    /**
     * Chooses the upload routine in run(): 0 and 2 pick their own methods, and any other value
     * takes the raw-socket path in run() itself.
     */
    private int mode;
    private String filePath;
    // Gauge to show upload progress
    private Gauge progress = new Gauge("", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_IDLE);

    // Random for boundary
    private static Random random = new Random(System.currentTimeMillis());
    // Boundary
    private String boundary;

    /**
     * Returns the text after the last '/'. A path with no slash is returned whole, because
     * lastIndexOf gives -1 and the substring starts at 0. A path ending in '/' yields an empty
     * name, and only a null path gets the default name.
     */
    private static String getFileName(String path) {
        String filename = "noname.txt";
        
        if (path != null) {
            int i = path.lastIndexOf('/');
            filename = path.substring(i + 1);        
        }
        
        return filename;
    }
    
    /**
     * nextInt() can be negative, so the Java remainder can be negative too; adding value once maps
     * it into 0..value-1. For example, -7 % 25 = -7 becomes 18. value must not be zero.
     */
    private static int randomBelow(int value) {
        int k = random.nextInt() % value;
        return (k < 0) ? k + value : k;
    }
    
    /**
     * The boundary starts with 10 dashes and gains three characters per pass: an upper-case
     * letter, a lower-case letter and a digit. The length goes 10, 13, ... 31, 34, so the loop
     * stops at 34 characters. The result is stored in the field, which run() and
     * uploadToDepositfiles use; uploadToUpwap builds its own.
     */
    private void generateBoundary() {
        boundary = "----------";
        while (boundary.length() < 32) {
            // Each added character is an offset from 'A' (65), 'a' (97) or '0' (48), so the
            // boundary holds only ASCII letters, digits and dashes.
            boundary += "" + (char) (randomBelow(25) + 65);
            boundary += "" + (char) (randomBelow(25) + 97);
            boundary += "" + (char) (randomBelow(9) + 48);
        }
    }
    
    /**
     * Shows the form, prepares the boundary and then starts the worker thread that calls run().
     * All three steps happen inside the constructor, so building an instance starts the upload.
     */
    public UploadForm(Display display, FileBrowser navigator, String filePath, int mode) {
        super("Uploading...");
        this.display = display;
        this.navigator = navigator;
        this.filePath = filePath;
        this.mode = mode;
        
        // The gauge starts in indefinite, continuous-idle mode and becomes a byte-count range only
        // once the upload code calls setMaxValue.
        append(progress);
        
        // Display us
        display.setCurrent(this);
        
        // Generate boundary
        generateBoundary();
        
        // Start uploading once we are on show, so that an error alert comes after us
        final Thread thread = new Thread(this);
        // callSerially queues the runnable on the event thread behind the pending setCurrent, so
        // the thread starts only after this form has been handled.
        display.callSerially(new Runnable() {
            public void run() {
                thread.start();
            }
        });
    }
    
    /**
     * Runs on the worker thread. Modes 0 and 2 delegate and return at once. Every other mode
     * writes a hand-built HTTP/1.0 POST over a plain socket, streams the file, reads the reply to
     * the end and hands it to handleResponse.
     */
    public final void run() {
        // Mode 0: upwap.ru, mode 2: depositfiles.com, otherwise zalil.ru
        if (mode == 0) {
            uploadToUpwap();
            
            return;
        }

        if (mode == 2) {
            uploadToDepositfiles();
            
            return;
        }
        
        // Declared outside the try so the cleanup block below can close whatever was opened before
        // a failure.
        FileConnection f = null;
        InputStream istream = null;
        SocketConnection sc = null;
        OutputStream ostream = null;
        InputStream fromServer = null;
        
        try {
            // Attach to FileConnection
            f = (FileConnection) Connector.open("file://" + filePath, Connector.READ);

            // Get file size
            int fileSize = (int) f.fileSize();

            // Get InputStream
            istream = f.openInputStream();
            
            // out is the multipart part header and data is the closing delimiter. Their encoded
            // byte lengths plus fileSize make up the Content-Length, so they must be written with
            // the same getBytes() encoding used to measure them.
            String data = "";
            String out = "";

            // Prepare requered strings
            out = "--" + boundary + "\r\n";
            // The file name is placed between quotes without escaping, so a name containing a
            // quote changes the header.
            out += "Content-Disposition: form-data; name=\"file\"; filename=\"" + getFileName(filePath) + "\"" + "\r\n";
            out += "Content-Type: application/octet-stream" + "\r\n";
            out += "\r\n";
            
            // The leading CRLF ends the file content before the closing "--boundary--" line.
            data = "\r\n";
            data += "--" + boundary + "--" + "\r\n";

            // Open socket connection
            sc = (SocketConnection) Connector.open("socket://zalil.ru:80");
            // A linger of 5 seconds lets close() wait briefly for unsent data rather than
            // discarding it.
            sc.setSocketOption(SocketConnection.LINGER, 5);

            String request = "";
            
            // Add 'POST' req string to request
            request += "POST /upload/ HTTP/1.0" + "\r\n";
            // The request line and headers are written as literal text because the socket carries
            // no HTTP layer; the blank line added after them ends the header block.
            request += "User-Agent: Opera/9.10" + "\r\n";
            request += "Host: zalil.ru" + "\r\n";
            request += "Accept: text/html" + "\r\n";
            request += "Accept-Language: en, ru" + "\r\n";
            request += "Referer: http://zalil.ru/" + "\r\n";
            request += "Proxy-Connection: close" + "\r\n";
            
            // Add 'Content-Length' and 'Content-Type' strings
            request += "Content-Length: " + (fileSize + out.getBytes().length + data.getBytes().length) + "\r\n";
            request += "Content-Type: multipart/form-data; boundary=" + boundary + "\r\n";
            
            // Add empty string
            request += "\r\n";
            
            // Get OutputStream
            ostream = sc.openOutputStream();
            
            // Get InputStream
            fromServer = sc.openInputStream();

            // Send request
            ostream.write(request.getBytes());

            // The gauge range is set to the byte count, so each setValue below is the running
            // number of bytes sent.
            progress.setMaxValue(fileSize);
            // Send some requered strings
            ostream.write(out.getBytes());
            
            // The same 1 KB buffer is used later to read the reply.
            byte[] b = new byte[1024];
            int readed = -1;
            int uploaded = 0;
            
            // Read from istream; write to ostream
            while( (readed = istream.read(b)) != -1) {
                ostream.write(b, 0, readed);

                // Display upload progress
                uploaded += readed;
                progress.setValue(uploaded);
                
                if (fileSize != 0) {
                    // The product is taken in long because uploaded * 100 overflows int once more
                    // than about 21 million bytes have been sent. For example, 512 of 2048 bytes
                    // gives 51200 / 2048 = 25, shown as "25%". The fileSize check avoids dividing
                    // by zero for an empty file.
                    progress.setLabel((int) ((long) uploaded * 100 / fileSize) + "%");
                }
            }

            // Send some requered strings
            ostream.write(data.getBytes());
            
            // Flush stream
            ostream.flush();
            
            // Create ByteArrayOutputStream instance
            ByteArrayOutputStream bstream = new ByteArrayOutputStream();

            // Read server response
            while( (readed = fromServer.read(b)) != -1) {
                // The request is HTTP/1.0, so reading until -1 collects the whole reply up to the
                // moment the server closes the connection.
                bstream.write(b, 0, readed);
            }

            // Close stream
            bstream.close();
            
            // handleResponse can throw when no link is found. That exception lands in the catch
            // below and is shown as an alert.
            handleResponse(bstream.toByteArray());
        } catch (Exception e) {
            // Any failure, including a missing link, becomes a modal alert. When it is dismissed,
            // the display moves to the navigator's screen. Prefixing with "" turns a null message
            // into the text "null".
            Alert alert = new Alert("Exception:");
            alert.setTimeout(Alert.FOREVER);
            alert.setString("" + e.getMessage());
            display.setCurrent(alert, navigator.getScreen());
        }
        
        // Runs after both success and failure. All closes share one try, so an exception from one
        // close skips the closes after it.
        try {
            if (fromServer != null) {
                fromServer.close();
            }
            if (ostream != null) {
                ostream.close();
            }
            if (sc != null) {
                sc.close();
            }
            if (istream != null) {
                istream.close();
            }
            if (f != null) {
                f.close();
            }
        } catch (Exception e2) {}
    }

    /**
     * Handle server response
     */
    private void handleResponse(byte[] responseBytes) throws Exception {
        // Splits the reply into lines on LF and drops CR. It then scans for the status line and
        // Location headers, matching them on an upper-cased copy while reading values from the
        // original text. If no Location header gives a link, it throws with the status text.
        String out = "";
        
        // Create vector to store response lines
        Vector responseLines = new Vector();

        // Parse bytes
        for (int i = 0, len = responseBytes.length; i < len; i++) {
            // Dropping CR means both CRLF and bare LF endings give the same lines.
            if (responseBytes[i] == 13) {
                continue;
            }
            
            if (responseBytes[i] == 10) {
                responseLines.addElement(out);
                out = "";
                continue;
            }

            // Each byte becomes one char, so text is handled byte by byte rather than decoded.
            out += "" + (char) responseBytes[i];
        }

        // Keeps a last line that has no trailing LF.
        if (!out.equals("")) {
            responseLines.addElement(out);
        }

        String link = "";
        String status = "";

        for (int i = 0, len = responseLines.size(); i < len; i++) {
            out = ("" + responseLines.elementAt(i)).toUpperCase();

            if (out.startsWith("HTTP/")) {
                out = "" + responseLines.elementAt(i);
                // Keeps the text after the first ':'. A status line usually has no colon, so
                // indexOf returns -1 and the whole line is kept.
                status = out.substring(out.indexOf(':') + 1).trim();
            } else if (out.startsWith("LOCATION:")) {
                out = "" + responseLines.elementAt(i);
                // Only the part after the last '/' of the Location value is kept and joined to a
                // fixed link prefix. For example, "Location: /ab12" gives "ab12".
                link = "http://slil.ru/" + out.substring(out.lastIndexOf('/') + 1).trim();

                // A new LinkForm is shown for every Location line, so with several such lines the
                // last one stays on screen.
                display.setCurrent(new LinkForm(display, navigator, link));
            }
        }

        // No link: tell the server's answer
        if (link.equals("")) {
            // Thrown to the caller, run(), whose catch turns it into an alert. status is empty if
            // no line began with "HTTP/".
            throw new Exception("No link: " + status);
        }
    }
    
    /**
     * Uploads file to Upwap.ru server
     */
    private void uploadToUpwap() {
        // Posts the file through HttpConnection, which builds the HTTP framing itself. Reading the
        // response code sends the request, so it has to come after the body is written. A 200
        // reply body is appended to the service's base URL and shown as the link.
        FileConnection f = null;
        InputStream istream = null;
        HttpConnection hc = null;
        OutputStream ostream = null;
        InputStream fromServer = null;

        try {
            // Attach to FileConnection
            f = (FileConnection) Connector.open("file://" + filePath, Connector.READ);

            // Get file size
            int fileSize = (int) f.fileSize();

            // Get InputStream
            istream = f.openInputStream();
            
            // Create HttpConnection instance
            hc = (HttpConnection) Connector.open("http://api.upwap.ru/upload.php", Connector.READ_WRITE);

            // Create random instance
            Random random = new Random();

            // Generate strings
            String boundary = "1a04c6f2e75" + Integer.toString(Math.abs(random.nextInt()));
            // A local boundary hides the field; this upload does not use the generated one.
            String boundaryString = "--" + boundary + "\r\n";

            String out = "";
            
            // Prepare requered strings
            out += boundaryString;
            // An empty password field goes first, followed by the file part.
            out += "Content-Disposition: form-data; name=\"password\"\r\n\r\n";
            out += "\r\n";
            out += boundaryString;
            out += "Content-Disposition: form-data; name=\"file\"; filename=\"" + getFileName(filePath) + "\"\r\n";
            out += "Content-Type: application/octet-stream\r\n";
            out += "Content-Transfer-Encoding: binary\r\n";
            out += "\r\n";

            // data1 goes before the file bytes and data2 after them. No Content-Length is set
            // here; the body length is left to the HttpConnection implementation.
            byte[] data1 = out.getBytes();

            // Another requered strings
            out = "\r\n" + "--" + boundary + "--\r\n";

            byte[] data2 = out.getBytes();

            // Set request headers
            hc.setRequestMethod("POST");
            // Only the method and two headers are set; the connection supplies the rest.
            hc.setRequestProperty("User-Agent", "upwap_jmc/0.3");
            hc.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            // Get OutputStream
            ostream = hc.openOutputStream();

            // Send some important data to server
            ostream.write(data1);
            
            // Show upload progress:
            progress.setMaxValue(fileSize);

            // Buffer
            byte[] b = new byte[4096];
            // readed is reused for both the upload loop and the reply loop.
            int readed;
            int uploaded = 0;
            
            // Read from istream; write to ostream
            while( (readed = istream.read(b)) != -1) {
                ostream.write(b, 0, readed);

                // Display upload progress
                uploaded += readed;
                progress.setValue(uploaded);
                
                if (fileSize != 0) {
                    progress.setLabel((int) ((long) uploaded * 100 / fileSize) + "%");
                }
            }

            // Send some important data to server
            ostream.write(data2);

            // Flush data
            ostream.flush();
        
            // Get response code
            int status = hc.getResponseCode();

            // Check response code 
            if (status != HttpConnection.HTTP_OK) {
                // Any code other than 200 aborts before the body is read. The code is joined to
                // the message without a separator, for example "getResponseCode404".
                throw new Exception("getResponseCode" + status);
            }
            
            // Get response & InputStream
            fromServer = hc.openInputStream();

            // Create ByteArrayOutputStream instance
            ByteArrayOutputStream bstream = new ByteArrayOutputStream();

            // Read server response
            while( (readed = fromServer.read(b)) != -1) {
                // The whole body is collected. It is then decoded with the platform default
                // encoding and used unchanged as the path part of the link.
                bstream.write(b, 0, readed);
            }

            // Close stream
            bstream.close();

            // Convert bytes to String
            out = new String(bstream.toByteArray());

            // Display link
            display.setCurrent(new LinkForm(display, navigator, "http://www.upwap.ru/" + out));
        } catch (Exception e) {
            Alert alert = new Alert("Exception:");
            alert.setTimeout(Alert.FOREVER);
            alert.setString("" + e.getMessage());
            display.setCurrent(alert, navigator.getScreen());
        }
        
        try {
            if (fromServer != null) {
                fromServer.close();
            }
            if (ostream != null) {
                ostream.close();
            }
            if (hc != null) {
                hc.close();
            }
            if (istream != null) {
                istream.close();
            }
            if (f != null) {
                f.close();
            }
        } catch (Exception e) {
            /* NOP */
        }
    }
    
    /**
     * Uploads file to depositfiles.com server
     */
    private void uploadToDepositfiles() {
        // Works in two stages. A GET of the upload page yields an upload id from a script line.
        // The file is then posted over a raw socket to a fixed upload host, together with that id,
        // and a second script line in the reply supplies the link. If the id is not found, no
        // upload takes place and ":(" is shown as the link.
        FileConnection f = null;
        InputStream istream = null;
        HttpConnection hc = null;
        OutputStream ostream = null;
        InputStream fromServer = null;
        SocketConnection sc = null;
        
        try {
            // Attach FileConnection
            f = (FileConnection) Connector.open("file://" + filePath, Connector.READ);
            
            // Get file size
            int fileSize = (int) f.fileSize();

            // Get InputStream
            istream = f.openInputStream();

            // Create HttpConnection instance
            hc = (HttpConnection) Connector.open("http://depositfiles.com/ru/");
            
            // Set request headers
            hc.setRequestMethod("GET");
            // Headers are set before getResponseCode, which sends the request.
            hc.setRequestProperty("Host", "depositfiles.com");
            hc.setRequestProperty("Accept", "text/html, */*");
            hc.setRequestProperty("Accept-Encoding", "identity");
            hc.setRequestProperty("User-Agent", "Mozilla/3.0");

            // Get response code
            int status = hc.getResponseCode();
            
            // Check response code
            if (status != HttpConnection.HTTP_OK) {
                // A non-200 reply skips everything else and ends in the generic alert.
                throw new Exception("getResponseCode=" + status);
            }

            // This stream is closed and cleared once the page is read, so the variable can later
            // hold the socket's input stream without a double close.
            fromServer = hc.openInputStream();
            
            // Prepare Buffer
            byte[] b = new byte[8192];
            int readed;

            // Create ByteArrayOutputStream instance
            ByteArrayOutputStream bstream = new ByteArrayOutputStream();

            // Read server response
            while( (readed = fromServer.read(b)) != -1) {
                bstream.write(b, 0, readed);
            }

            // Close stream
            bstream.close();
            // Setting the variable to null afterwards keeps the cleanup block from closing this
            // stream again.
            fromServer.close();

            // Already closed
            fromServer = null;
            
            // More variables...
            String out = "";
            // out2 holds the first matching line, and stays null when no line matches.
            String out2 = null;
            byte[] responseBytes = bstream.toByteArray();
            
            // This scan skips LF and ends lines at CR, the reverse of handleResponse. A line is
            // tested only when its CR arrives, so a final line without CR is never matched.
            for (int i = 0, len = responseBytes.length; i < len; i++) {
                if (responseBytes[i] == 10) {
                    continue;
                }

                if (responseBytes[i] == 13) {
                    // The match ignores case, and the loop breaks as soon as a line matches, so
                    // only the first such line counts.
                    if (out.toLowerCase().startsWith("var file_upload_id")) {
                        out2 = out;
                    }
                    out = "";
                    if (out2 != null) {
                        break;
                    }

                    continue;
                }

                out += "" + (char) responseBytes[i];
            }

            // Upload only if the upload id was found
            if (out2 != null) {
                // Takes the text between the first two single quotes. For example, "var
                // file_upload_id = 'x9';" yields "x9". With no quote, the second substring gets -1
                // and throws, which is caught as a generic Exception.
                out = out2.substring(out2.indexOf("'") + 1);
                out = out.substring(0, out.indexOf("'"));

                String data = "";
                
                // Set host name
                final String hostName = "upload6.depositfiles.com";
                
                // Open SocketConnection
                sc = (SocketConnection) Connector.open("socket://" + hostName + ":80");
                
                // Set options
                sc.setSocketOption(SocketConnection.LINGER, 0);
                // Any non-zero value turns keep-alive on; a linger of 0 discards unsent data when
                // the socket is closed.
                sc.setSocketOption(SocketConnection.KEEPALIVE, 255);
                
                // Create the boundary string, data and out
                String boundaryString = "--" + boundary + "\r\n";
                data = boundaryString + "Content-Disposition: form-data; name=\"MAX_FILE_SIZE\"\r\n";
                data += "\r\n";
                // 314572800 equals 300 × 1024 × 1024 bytes.
                data += "314572800\r\n";
                data += boundaryString;
                data += "Content-Disposition: form-data; name=\"UPLOAD_IDENTIFIER\"\r\n";
                data += "\r\n";
                // The upload id taken from the page is sent as the form's upload identifier.
                data += out + "\r\n";
                data += boundaryString;
                data += "Content-Disposition: form-data; name=\"go\"\r\n";
                data += "\r\n";
                data += "1\r\n";
                data += boundaryString;
                data += "Content-Disposition: form-data; name=\"files\"; filename=\"" + getFileName(filePath) + "\"" + "\r\n";
                data += "Content-Type: application/octet-stream\r\n";
                data += "\r\n";
                
                // out is reused here as the trailer. It closes the file part with CRLF, adds empty
                // archive_password, receivers and email fields and agree=1, then ends with the
                // closing delimiter.
                out = "\r\n";
                out += boundaryString;
                out += "Content-Disposition: form-data; name=\"archive_password\"\r\n";
                out += "\r\n";
                out += "\r\n";
                out += boundaryString;
                out += "Content-Disposition: form-data; name=\"receivers\"\r\n";
                out += "\r\n";
                out += "\r\n";
                out += boundaryString;
                out += "Content-Disposition: form-data; name=\"email\"\r\n";
                out += "\r\n";
                out += "\r\n";
                // This line is the same text as boundaryString.
                out += "--" + boundary + "\r\n";
                out += "Content-Disposition: form-data; name=\"agree\"\r\n";
                out += "\r\n";
                out += "1\r\n";
                out += "--" + boundary + "--" + "\r\n";
                
                out2 = "";
                
                // Generate request
                out2 += "POST /ru/ HTTP/1.0\r\n";
                out2 += "Connection: close\r\n";
                out2 += "Content-Type: multipart/form-data; boundary=" + boundary + "\r\n";
                // The body is data + file bytes + out, in that order, so the length sums the same
                // three pieces. Both strings are measured in the encoding they are later written
                // with.
                out2 += "Content-Length: " + (fileSize + data.getBytes().length + out.getBytes().length) + "\r\n";
                out2 += "Host: " + hostName + "\r\n";
                out2 += "Accept: text/html, */*\r\n";
                out2 += "Accept-Encoding: identity\r\n";
                out2 += "User-Agent: Mozilla/3.0\r\n";
                out2 += "\r\n";
                
                // Get OutputStream
                ostream = sc.openOutputStream();
                
                // Get InputStream
                fromServer = sc.openInputStream();
                
                // Send headers
                ostream.write(out2.getBytes());
                
                // Show upload progress:
                progress.setMaxValue(fileSize);

                // Send some important data to server
                ostream.write(data.getBytes());
                
                // A fresh 8 KB buffer is used for the socket transfer and the reply.
                b = new byte[8192];
                int uploaded = 0;
                
                // Read from istream; write to ostream
                while ( (readed = istream.read(b)) != -1) {
                    ostream.write(b, 0, readed);

                    // Display upload progress
                    uploaded += readed;
                    progress.setValue(uploaded);
                    
                    if (fileSize != 0) {
                        progress.setLabel((int) ((long) uploaded * 100 / fileSize) + "%");
                    }
                }
                
                // Send some requered strings
                ostream.write(out.getBytes());
                
                // Flush stream
                ostream.flush();

                // Prepare stream to store response
                bstream = new ByteArrayOutputStream();
                
                // Get response
                try {
                    // The reply is read until the server closes the connection, as the request
                    // asks with "Connection: close".
                    while ( (readed = fromServer.read(b)) != -1) {
                        bstream.write(b, 0, readed);
                    }
                } catch (Exception e) {
                    // A read failure is not passed on. Instead, a placeholder line is appended
                    // after whatever bytes were already received.
                    bstream.write("parent.ud_download_url = 'http://'".getBytes());
                }

                // Close stream
                bstream.close();

                // Some more variables...
                out = "";
                // The scan below reuses the page-scan rules: it skips LF, tests lines at CR and
                // stops at the first match.
                out2 = null;
                responseBytes = bstream.toByteArray();
                
                // Parse server response and get out link
                for (int i = 0, len = responseBytes.length; i < len; i++) {
                    if (responseBytes[i] == 10) {
                        continue;
                    }
                    
                    if (responseBytes[i] == 13) {
                        if (out.toLowerCase().startsWith("parent.ud_download_url")) {
                            out2 = out;
                        }
                        out = "";
                        if (out2 != null) {
                            break;
                        }

                        continue;
                    }
                    
                    out += "" + (char) responseBytes[i];
                }
            }

            // Reached with out2 null either when no upload id was found or when the reply had no
            // link line. The quote extraction works as it does for the upload id.
            if (out2 != null) {
                out = out2.substring(out2.indexOf("'") + 1);
                out = out.substring(0, out.indexOf("'"));
            } else {
                // This text is shown in place of a link rather than raising an alert.
                out = ":(";
            }

            // Display link
            display.setCurrent(new LinkForm(display, navigator, out));
        } catch (IOException e) {
            // I/O failures get their own alert title; every other exception falls through to the
            // generic alert below.
            Alert alert = new Alert("IOException:");
            alert.setTimeout(Alert.FOREVER);
            alert.setString("" + e.getMessage());
            display.setCurrent(alert, navigator.getScreen());
        } catch (Exception e) {
            Alert alert = new Alert("Exception:");
            alert.setTimeout(Alert.FOREVER);
            alert.setString("" + e.getMessage());
            display.setCurrent(alert, navigator.getScreen());
        }
        
        try {
            // Here the socket is closed before its streams. The shared try again means a failing
            // close skips the rest.
            if (sc != null) {
                sc.close();
            }
            if (fromServer != null) {
                fromServer.close();
            }
            if (ostream != null) {
                ostream.close();
            }
            if (hc != null) {
                hc.close();
            }
            if (istream != null) {
                istream.close();
            }
            if (f != null) {
                f.close();
            }
        } catch (Exception e2) {}
    }
}
