// The backend stand-in's photo store: an S3-style object store on 127.0.0.1 for the app's
// uploads and downloads. Plain sockets rather than the JDK's HttpServer, which rewrites header
// names ("Etag"), while S3 clients look for "ETag".
package in.lansavik.backend;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps uploaded objects in memory, keyed by request path, and serves them over plain HTTP on a
 * loopback port from one daemon thread, one connection at a time.
 */
class PhotoStore {
    private final ServerSocket socket;
    private final Map<String, byte[]> objects = new HashMap<>();
    private final Map<String, String> acls = new HashMap<>();

    PhotoStore() throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!socket.isClosed()) {
                    try (Socket connection = socket.accept()) {
                        serve(connection);
                    } catch (IOException e) {
                        // Closed while waiting, or a client gone away.
                    }
                }
            }
        }, "photo-store");
        accept.setDaemon(true);
        accept.start();
    }

    String url() {
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    void stop() throws IOException {
        socket.close();
    }

    /** The object's ACL and size, as "private, 1234 bytes", or null. */
    synchronized String describe(String path) {
        return objects.containsKey(path) ? acls.get(path) + ", " + objects.get(path).length + " bytes" : null;
    }

    /**
     * PUT /bucket/key keeps the bytes with their x-amz-acl and answers their MD5 as ETag; GET
     * returns them, a private object only with a signature in the query (a presigned URL).
     */
    private void serve(Socket connection) throws IOException {
        InputStream in = new BufferedInputStream(connection.getInputStream());
        OutputStream out = connection.getOutputStream();
        String[] requestLine = readLine(in).split(" ");
        Map<String, String> headers = new HashMap<>();
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
        }
        String target = requestLine[1];
        String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
        String query = target.contains("?") ? target.substring(target.indexOf('?')) : "";
        synchronized (this) {
            if ("PUT".equals(requestLine[0])) {
                if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
                byte[] body = new byte[Integer.parseInt(headers.get("content-length"))];
                for (int read = 0; read < body.length; ) {
                    read += in.read(body, read, body.length - read);
                }
                if ("STREAMING-AWS4-HMAC-SHA256-PAYLOAD".equals(headers.get("x-amz-content-sha256"))) {
                    body = decodeChunks(body);
                }
                objects.put(path, body);
                // A PUT without x-amz-acl stores null, which GET then treats as readable by
                // anyone, unlike S3, where an object uploaded without an ACL is private.
                acls.put(path, headers.get("x-amz-acl"));
                respond(out, "200 OK", "ETag: \"" + md5(body) + "\"\r\n", new byte[0]);
            } else {
                // Any query containing "Signature=" counts as signed, with no check of the
                // signature or its expiry, unlike S3, which rejects a bad or expired presigned
                // URL.
                boolean signed = query.contains("Signature=");
                if (objects.containsKey(path) && (signed || !"private".equals(acls.get(path)))) {
                    // Always labelled image/jpeg, whatever Content-Type was uploaded, where S3
                    // returns the stored one.
                    respond(out, "200 OK", "Content-Type: image/jpeg\r\n", objects.get(path));
                } else {
                    respond(out, "403 Forbidden", "", "AccessDenied".getBytes(StandardCharsets.US_ASCII));
                }
            }
        }
    }

    /** The data of an aws-chunked body: "<hex size>;chunk-signature=...\r\n<data>\r\n" until size 0. */
    private static byte[] decodeChunks(byte[] body) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int at = 0;
        while (true) {
            int lineEnd = at;
            while (body[lineEnd] != '\r') {
                lineEnd++;
            }
            String header = new String(body, at, lineEnd - at, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0], 16);
            if (size == 0) {
                return data.toByteArray();
            }
            data.write(body, lineEnd + 2, size);
            at = lineEnd + 2 + size + 2;
        }
    }

    private static void respond(OutputStream out, String status, String headers, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\n" + headers + "Content-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n' && c != -1; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.US_ASCII);
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
