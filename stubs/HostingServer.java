import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Stand-in for the file hosting services upwap.ru, zalil.ru and depositfiles.com, which are long gone:
 * one HTTP server on port 80 of 127.0.0.1 (stubs/hosts points their names here) that answers what
 * UploadForm sends, keeps each uploaded file in memory and serves it back by its link.
 * Bodies are handled as ISO-8859-1 strings, one char a byte.
 */
public final class HostingServer implements Runnable {

    private ServerSocket serverSocket = new ServerSocket(80, 50, InetAddress.getLoopbackAddress());

    // Accepts the connections
    private Thread acceptor = new Thread(this);

    private Random random = new Random();

    // Stored files by id
    private Map<String, String> files = new ConcurrentHashMap<String, String>();

    // Upload ids that depositfiles pages gave and no upload used yet
    private Set<String> uploadIds = ConcurrentHashMap.newKeySet();

    // Open connections, which close with the server
    private Set<Socket> sockets = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        new HostingServer();
    }

    public HostingServer() throws IOException {
        acceptor.start();
    }

    public void close() throws IOException, InterruptedException {
        serverSocket.close();
        // the port is free once no thread waits on it
        acceptor.join();
        for (Socket socket : sockets) {
            socket.close();
        }
    }

    public void run() {
        try {
            while (true) {
                final Socket socket = serverSocket.accept();
                sockets.add(socket);
                new Thread(new Runnable() {
                    public void run() {
                        serve(socket);
                    }
                }).start();
            }
        } catch (IOException closed) {
        }
    }

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // A client that asks for keep-alive gets it: the connection stays open for its next request
            String connection;
            do {
                String[] request = readLine(in).split(" ");
                Map<String, String> headers = new HashMap<String, String>();
                for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
                    int colon = line.indexOf(':');
                    headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
                String length = headers.get("content-length");
                // Only Content-Length is read. A chunked request body, which HTTP/1.1 servers must
                // accept, is not decoded here.
                byte[] body = new byte[length == null ? 0 : Integer.parseInt(length)];
                in.readFully(body);
                connection = "keep-alive".equalsIgnoreCase(headers.get("connection")) ? "keep-alive" : "close";
                answer(socket.getOutputStream(), connection, request[0], request[1], headers.get("content-type"),
                        new String(body, StandardCharsets.ISO_8859_1));
            } while (connection.equals("keep-alive"));
        } catch (IOException closed) {
        } catch (Exception e) {
            System.out.println("Bad request: " + e);
        } finally {
            sockets.remove(socket);
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    private void answer(OutputStream out, String connection, String method, String path, String contentType,
            String body) throws IOException {
        if (method.equals("GET")) {
            if (path.equals("/ru/")) {
                // depositfiles' upload page: each page gives a new upload id
                String uploadId = newId();
                uploadIds.add(uploadId);
                send(out, connection, "200 OK", "", "<html>\r\n<script>\r\nvar file_upload_id = '" + uploadId + "';\r\n</script>\r\n</html>\r\n");
                return;
            }
            String file = files.get(path.substring(path.lastIndexOf('/') + 1));
            if (file == null) {
                send(out, connection, "404 Not Found", "", "No such file");
            } else {
                send(out, connection, "200 OK", "", file);
            }
            return;
        }

        Map<String, String[]> parts = parseMultipart(contentType, body);
        String[] file = parts.get(path.equals("/ru/") ? "files" : "file");
        if (file == null) {
            send(out, connection, "400 Bad Request", "", "No file");
        } else if (path.equals("/upload.php")) {
            // upwap: the new file's id is the whole answer
            send(out, connection, "200 OK", "", store(file, "http://www.upwap.ru/"));
        } else if (path.equals("/upload/")) {
            // zalil: the new file's page is in Location
            send(out, connection, "302 Found", "Location: http://zalil.ru/" + store(file, "http://slil.ru/") + "\r\n", "");
        } else if (path.equals("/ru/")) {
            // depositfiles: the page gives the link, only to an upload with an id that a page gave
            String[] uploadId = parts.get("UPLOAD_IDENTIFIER");
            if (uploadId != null && uploadIds.remove(uploadId[1])) {
                String link = "http://depositfiles.com/files/" + store(file, "http://depositfiles.com/files/");
                send(out, connection, "200 OK", "", "<script>\r\nparent.ud_download_url = '" + link + "';\r\n</script>\r\n");
            } else {
                send(out, connection, "200 OK", "", "<html>Unknown upload</html>\r\n");
            }
        } else {
            send(out, connection, "404 Not Found", "", "No such service");
        }
    }

    private String store(String[] file, String linkPrefix) {
        String id = newId();
        files.put(id, file[1]);
        System.out.println(file[0] + ", " + file[1].length() + " bytes: " + linkPrefix + id);
        return id;
    }

    private String newId() {
        return Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
    }

    /**
     * Parts of a multipart/form-data body by field name: {file name or null, content}
     */
    private static Map<String, String[]> parseMultipart(String contentType, String body) {
        Map<String, String[]> parts = new HashMap<String, String[]>();
        // Everything after boundary= is taken as the boundary. A quoted boundary or a later
        // parameter, both allowed in multipart/form-data, is not split off.
        String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        for (String part : body.split(Pattern.quote("--" + boundary))) {
            int end = part.indexOf("\r\n\r\n");
            String head = end < 0 ? "" : part.substring(0, end);
            String name = quoted(head, "name=\"");
            if (name != null) {
                parts.put(name, new String[] {quoted(head, "filename=\""), part.substring(end + 4, part.length() - 2)});
            }
        }
        return parts;
    }

    private static String quoted(String head, String key) {
        int i = head.indexOf("; " + key);
        return i < 0 ? null : head.substring(i + key.length() + 2, head.indexOf('"', i + key.length() + 2));
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1) {
                throw new IOException("Connection closed");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private static void send(OutputStream out, String connection, String status, String headers, String body)
            throws IOException {
        String head = "HTTP/1.0 " + status + "\r\n" + headers + "Content-Length: " + body.length()
                + "\r\nConnection: " + connection + "\r\n\r\n";
        out.write((head + body).getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }
}
