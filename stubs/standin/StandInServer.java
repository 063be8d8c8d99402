// Stands in for a Shoutcast server and a file host that can't be had here: a small HTTP server on
// this machine that streams a folder's audio files (/stream), answers the Shoutcast status page
// (/7.html) from its own state, and serves the files (/files/<name>) and an M3U list (/list.m3u).
// Run: java stubs/standin/StandInServer.java [port (8090)] [folder (src/main/assets)]
package standin;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class StandInServer {

    /** Most listeners the stream takes at once. */
    static final int MAX_LISTENERS = 32;
    /** Byte rate assumed for files that are not WAV (128 kbit/s). */
    private static final int DEFAULT_BYTE_RATE = 16000;

    private final int port;
    private final File dir;
    private final Set<Socket> listeners = ConcurrentHashMap.newKeySet();
    private volatile ServerSocket server;
    private volatile Thread acceptor;
    private volatile File nowPlaying;
    private final AtomicInteger peak = new AtomicInteger();

    public StandInServer(int port, File dir) {
        this.port = port;
        this.dir = dir;
    }

    public static void main(String[] args) throws Exception {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        final File dir = new File(args.length > 1 ? args[1] : "src/main/assets");
        new StandInServer(port, dir).start();
        System.out.println("Stand-in server on http://localhost:" + port + "/ serving " + dir.getAbsolutePath());
        Thread.currentThread().join();
    }

    public synchronized void start() throws IOException {
        final ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(port));
        server = socket;
        final Thread acceptor = this.acceptor = new Thread(() -> {
            while(!socket.isClosed()) {
                try {
                    final Socket client = socket.accept();
                    final Thread worker = new Thread(() -> handle(client), "standin-client");
                    worker.setDaemon(true);
                    worker.start();
                } catch(IOException e) {
                    // closed by stop()
                }
            }
        }, "standin-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Returns once the port is free: the accepting thread has left accept. */
    public synchronized void stop() {
        closeQuietly(server);
        try {
            if(acceptor != null) {
                acceptor.join();
            }
        } catch(InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for(Socket s : listeners) {
            closeQuietly(s);
        }
        listeners.clear();
    }

    private void handle(Socket client) {
        try(client) {
            final BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(),
                    StandardCharsets.ISO_8859_1));
            final String[] request = String.valueOf(in.readLine()).split(" ");
            String host = "localhost:" + port;
            for(String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                if(line.regionMatches(true, 0, "Host:", 0, 5)) {
                    host = line.substring(5).trim();
                }
            }
            final String path = request.length > 1 ? request[1].split("\\?")[0] : "";
            final OutputStream out = client.getOutputStream();
            if(path.equals("/stream")) {
                stream(client, out);
            } else if(path.equals("/7.html")) {
                final List<File> files = audioFiles();
                final File file = nowPlaying != null ? nowPlaying : files.isEmpty() ? null : files.get(0);
                // Fields follow the Shoutcast 7.html order: current listeners, stream status,
                // peak, max, unique listeners, bitrate in kbit/s and song title. Here the status
                // is 1 whenever the folder holds audio, not whether a source is connected. The
                // bitrate is worked from the WAV header or the default, so a 176400 byte/s WAV
                // shows 1411. The title is the file name without its extension.
                final String body = "<html><body>" + listeners.size() + "," + (files.isEmpty() ? 0 : 1) + ","
                        + peak.get() + "," + MAX_LISTENERS + "," + uniqueListeners() + ","
                        + (file == null ? 0 : byteRate(file) * 8 / 1000) + "," + (file == null ? "" : title(file))
                        + "</body></html>";
                send(out, "200 OK", "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
            } else if(path.startsWith("/files/")) {
                final String name = URLDecoder.decode(path.substring(7), StandardCharsets.UTF_8);
                final File file = new File(dir, name);
                if(name.contains("/") || name.startsWith(".") || !file.isFile()) {
                    notFound(out);
                } else {
                    send(out, "200 OK", contentType(name), Files.readAllBytes(file.toPath()));
                }
            } else if(path.equals("/list.m3u")) {
                final StringBuilder list = new StringBuilder("#EXTM3U\n");
                for(File file : audioFiles()) {
                    list.append("#EXTINF:-1,").append(title(file)).append('\n').append("http://").append(host)
                            .append("/files/").append(URLEncoder.encode(file.getName(), StandardCharsets.UTF_8)
                                    .replace("+", "%20")).append('\n');
                }
                send(out, "200 OK", "audio/x-mpegurl", list.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                notFound(out);
            }
        } catch(IOException | InterruptedException e) {
            // the client went away or the server stopped
        }
    }

    /** Sends the folder's audio files in a loop, paced at their byte rate, while the client listens. */
    private void stream(Socket client, OutputStream out) throws IOException, InterruptedException {
        // The cap is the fixed MAX_LISTENERS, while a Shoutcast server takes its limit from its
        // configuration. A listener over the cap gets a plain 503 reply.
        if(listeners.size() >= MAX_LISTENERS) {
            send(out, "503 Service Unavailable", "text/plain", "Server full".getBytes(StandardCharsets.UTF_8));
            return;
        }
        final List<File> files = audioFiles();
        if(files.isEmpty()) {
            notFound(out);
            return;
        }
        listeners.add(client);
        peak.accumulateAndGet(listeners.size(), Math::max);
        try {
            // The reply is a plain HTTP 200 with only a content type. A Shoutcast server also
            // sends icy- headers, such as the station name and bitrate, which this stub leaves
            // out.
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + contentType(files.get(0).getName())
                    + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            final ServerSocket owner = server;
            while(!client.isClosed() && !owner.isClosed()) {
                for(File file : files) {
                    nowPlaying = file;
                    final byte[] data = Files.readAllBytes(file.toPath());
                    final int rate = byteRate(file);
                    final int chunk = Math.max(rate / 10, 256);
                    for(int off = 0; off < data.length && !owner.isClosed(); off += chunk) {
                        final int n = Math.min(chunk, data.length - off);
                        out.write(data, off, n);
                        out.flush();
                        Thread.sleep(n * 1000L / rate);
                    }
                }
            }
        } finally {
            listeners.remove(client);
        }
    }

    private long uniqueListeners() {
        return listeners.stream().map(Socket::getInetAddress).distinct().count();
    }

    private List<File> audioFiles() {
        final List<File> files = new ArrayList<>();
        final File[] all = dir.listFiles();
        if(all != null) {
            Arrays.sort(all);
            for(File file : all) {
                if(file.isFile() && file.length() > 0 && contentType(file.getName()).startsWith("audio/")) {
                    files.add(file);
                }
            }
        }
        return files;
    }

    /** The byte rate in a WAV header (offset 28, little-endian), else DEFAULT_BYTE_RATE. */
    private static int byteRate(File file) {
        final byte[] header = new byte[32];
        try(InputStream in = Files.newInputStream(file.toPath())) {
            if(in.readNBytes(header, 0, 32) == 32 && new String(header, 0, 4, StandardCharsets.ISO_8859_1).equals("RIFF")) {
                final int rate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16
                        | (header[31] & 0xff) << 24;
                if(rate > 0) {
                    return rate;
                }
            }
        } catch(IOException ignored) {
            // use the default
        }
        return DEFAULT_BYTE_RATE;
    }

    private static String title(File file) {
        final String name = file.getName();
        final int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static String contentType(String name) {
        final String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch(ext) {
            case "wav": return "audio/wav";
            case "mp3": return "audio/mpeg";
            case "ogg": return "audio/ogg";
            case "m4a": return "audio/mp4";
            default: return "application/octet-stream";
        }
    }

    private static void send(OutputStream out, String status, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static void notFound(OutputStream out) throws IOException {
        send(out, "404 Not Found", "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void closeQuietly(Closeable c) {
        try {
            if(c != null) {
                c.close();
            }
        } catch(IOException ignored) {
            // already closed
        }
    }
}
