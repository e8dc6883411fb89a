package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Stand-in for the app's outside servers: the audio server its playlists download and stream
 * files from, and a SHOUTcast v1 style live stream server with its "7.html" status page. It runs
 * on this machine only (bound to 127.0.0.1), so the app and its tests can be tried without the
 * real servers.
 *
 * <p>What it serves:
 * <ul>
 * <li>GET or HEAD /NAME: the file NAME of the folder (sub folders allowed), with its Content-Type
 * and Content-Length; 404 when there is no such file.</li>
 * <li>GET /live: an endless stream that loops one audio file of the folder at about its real
 * bitrate, one chunk every 100 ms, for as long as the client stays connected. The file is the one
 * named by the system property standin.live, or else the first .mp3, or else the first .wav, by
 * name. A WAV stream sends its header once, marked as of unknown length, then loops the samples.
 * 503 when MAX listeners are connected, 404 when the folder has no such file.</li>
 * <li>GET /7.html: {@code <html><body>CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE</body></html>},
 * computed from this server's own state: CURRENT the /live connections open now, STATUS 1 while
 * there is a file to stream, PEAK the most /live connections seen at once, MAX the allowed
 * maximum, UNIQUE the number of distinct client addresses seen on /live, BITRATE the streamed
 * file's bitrate in kbps, SONGTITLE its name without extension.</li>
 * </ul>
 *
 * <p>From the command line (JDK 11 or later): {@code java stubs/StandInServer.java [port] [folder]}.
 * The port defaults to the system property standin.port, else 8765; the folder to the system
 * property standin.folder, else the current folder. The system property standin.maxListeners sets
 * MAX (default 32). From a test: {@code int port = new StandInServer(0, folder).start();} picks a
 * free port, and {@code stop()} ends the server and every open connection.
 */
public class StandInServer {

    private static final int DEFAULT_PORT = 8765;
    private static final int DEFAULT_MAX_LISTENERS = 32;
    private static final long LIVE_CHUNK_INTERVAL_MS = 100;
    /**
     * Rate used when a file's bitrate cannot be read, in bytes per second.
     */
    private static final int FALLBACK_BYTES_PER_SECOND = 16000;
    private static final int REQUEST_TIMEOUT_MS = 10000;

    private final int requestedPort;
    private final File folder;
    private final int maxListeners;

    private ServerSocket serverSocket;
    private Thread acceptThread;
    private volatile boolean running;
    /**
     * Every open client connection, so stop() can close the endless /live ones too.
     */
    private final Set<Socket> openSockets = Collections.synchronizedSet(new HashSet<Socket>());

    /**
     * Listener counts for /7.html, guarded by this.
     */
    private int currentListeners;
    private int peakListeners;
    private final Set<String> uniqueListeners = new HashSet<>();

    public StandInServer(int port, File folder) {
        this.requestedPort = port;
        this.folder = folder.getAbsoluteFile();
        this.maxListeners = Integer.getInteger("standin.maxListeners", DEFAULT_MAX_LISTENERS);
    }

    /**
     * Binds to 127.0.0.1 and starts accepting. Port 0 picks any free port. Returns the bound port.
     */
    public synchronized int start() throws IOException {
        if (running) {
            return serverSocket.getLocalPort();
        }
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 50);
        serverSocket = socket;
        running = true;
        acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "StandInServer-accept");
        // A daemon, so a test that forgets stop() does not keep its JVM alive; main joins it.
        acceptThread.setDaemon(true);
        acceptThread.start();
        return socket.getLocalPort();
    }

    /**
     * The bound port, or -1 when not started.
     */
    public synchronized int getPort() {
        return serverSocket != null ? serverSocket.getLocalPort() : -1;
    }

    /**
     * Stops accepting and closes every open connection, which ends the /live streams.
     */
    public void stop() {
        Thread thread;
        synchronized (this) {
            running = false;
            thread = acceptThread;
            acceptThread = null;
            if (serverSocket != null) {
                closeQuietly(serverSocket);
            }
        }
        List<Socket> sockets;
        synchronized (openSockets) {
            sockets = new ArrayList<>(openSockets);
        }
        for (Socket socket : sockets) {
            closeQuietly(socket);
        }
        if (thread != null) {
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void acceptLoop() {
        while (running) {
            final Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                // Closed by stop(), or a failed accept; either way the loop checks running.
                continue;
            }
            openSockets.add(socket);
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        handle(socket);
                    } finally {
                        openSockets.remove(socket);
                        closeQuietly(socket);
                    }
                }
            }, "StandInServer-" + socket.getPort());
            worker.setDaemon(true);
            worker.start();
        }
    }

    private void handle(Socket socket) {
        try {
            socket.setSoTimeout(REQUEST_TIMEOUT_MS);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.length() == 0) {
                return;
            }
            // The headers are read and ignored: every answer closes the connection and ignores
            // Range, which clients handle by reading the whole body.
            String header;
            do {
                header = readLine(in);
            } while (header != null && header.length() > 0);

            String[] parts = requestLine.split(" ");
            if (parts.length < 2) {
                sendText(out, 400, "Bad Request", "text/plain", "Bad request\n", true);
                return;
            }
            String method = parts[0];
            boolean head = "HEAD".equals(method);
            if (!head && !"GET".equals(method)) {
                sendText(out, 405, "Method Not Allowed", "text/plain", "Only GET and HEAD\n", true);
                return;
            }
            String path = parts[1];
            int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            path = decodePath(path);
            if ("/live".equals(path)) {
                serveLive(socket, out, head);
            } else if ("/7.html".equals(path)) {
                // SONGTITLE here is always the streamed file's name without its extension, not a
                // title sent by a source.
                sendText(out, 200, "OK", "text/html", statusPage(), !head);
            } else {
                serveFile(out, path, head);
            }
        } catch (IOException e) {
            // The client went away or the server stopped.
        }
    }

    private void serveFile(OutputStream out, String path, boolean head) throws IOException {
        File file = resolve(path);
        if (file == null || !file.isFile()) {
            sendText(out, 404, "Not Found", "text/plain", "Not found: " + path + "\n", !head);
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        writeHead(out, 200, "OK", contentType(file.getName()), body.length, null);
        if (!head) {
            out.write(body);
        }
        out.flush();
    }

    /**
     * Streams the live file until the client disconnects or the server stops. The connection is
     * counted for /7.html while it is open.
     */
    private void serveLive(Socket socket, OutputStream out, boolean head) throws IOException {
        LiveSource source = LiveSource.open(liveFile());
        if (source == null) {
            sendText(out, 404, "Not Found", "text/plain", "No file to stream\n", !head);
            return;
        }
        if (head) {
            writeHead(out, 200, "OK", source.contentType, -1, source.icyHeaders());
            out.flush();
            return;
        }
        String address = socket.getInetAddress().getHostAddress();
        boolean full;
        synchronized (this) {
            full = currentListeners >= maxListeners;
            if (!full) {
                ++currentListeners;
                peakListeners = Math.max(peakListeners, currentListeners);
                uniqueListeners.add(address);
            }
        }
        if (full) {
            sendText(out, 503, "Service Unavailable", "text/plain", "Server full\n", true);
            return;
        }
        try {
            // Only icy-name and icy-br are sent, under an HTTP/1.1 status line, and a request for
            // Icy-MetaData is ignored. A SHOUTcast v1 server answers ICY 200 OK and, when a client
            // asks with Icy-MetaData: 1, inserts title blocks every icy-metaint bytes.
            writeHead(out, 200, "OK", source.contentType, -1, source.icyHeaders());
            out.write(source.header);
            out.flush();
            int offset = 0;
            while (running) {
                int length = Math.min(source.chunkSize, source.loop.length - offset);
                out.write(source.loop, offset, length);
                out.flush();
                offset += length;
                if (offset >= source.loop.length) {
                    offset = 0;
                }
                try {
                    Thread.sleep(LIVE_CHUNK_INTERVAL_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        } catch (SocketException e) {
            // The listener disconnected.
        } finally {
            synchronized (this) {
                --currentListeners;
            }
        }
    }

    /**
     * Computed afresh on each request, so files added to the folder while running are seen.
     */
    private String statusPage() {
        File file = liveFile();
        LiveSource source = null;
        try {
            source = LiveSource.open(file);
        } catch (IOException e) {
            source = null;
        }
        int current;
        int peak;
        int unique;
        synchronized (this) {
            current = currentListeners;
            peak = peakListeners;
            unique = uniqueListeners.size();
        }
        int status = source != null ? 1 : 0;
        int bitrate = source != null ? source.bitrateKbps : 0;
        String title = source != null ? stripExtension(file.getName()) : "";
        return "<html><body>" + current + "," + status + "," + peak + "," + maxListeners + ","
                + unique + "," + bitrate + "," + title + "</body></html>";
    }

    /**
     * The file named by standin.live when it exists in the folder, else the first .mp3, else the
     * first .wav, by name; null when there is none.
     */
    private File liveFile() {
        String named = System.getProperty("standin.live");
        if (named != null && named.length() > 0) {
            File file = resolve("/" + named);
            if (file != null && file.isFile()) {
                return file;
            }
        }
        String[] names = folder.list();
        if (names == null) {
            return null;
        }
        Arrays.sort(names);
        for (String extension : new String[] {".mp3", ".wav"}) {
            for (String name : names) {
                File file = new File(folder, name);
                if (name.toLowerCase(Locale.ROOT).endsWith(extension) && file.isFile()) {
                    return file;
                }
            }
        }
        return null;
    }

    /**
     * Maps a request path to a file inside the folder; null for a path that leaves it, such as
     * one with "..".
     */
    private File resolve(String path) {
        try {
            String relative = path.startsWith("/") ? path.substring(1) : path;
            if (relative.length() == 0) {
                return null;
            }
            File root = folder.getCanonicalFile();
            File file = new File(root, relative).getCanonicalFile();
            if (!file.getPath().startsWith(root.getPath() + File.separator)) {
                return null;
            }
            return file;
        } catch (IOException e) {
            return null;
        }
    }

    private static String decodePath(String path) {
        try {
            // URLDecoder is meant for forms, where '+' is a space; in a path it is a plus.
            return URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return path;
        }
    }

    static String contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".wav")) {
            return "audio/wav";
        } else if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (lower.endsWith(".ogg")) {
            return "audio/ogg";
        } else if (lower.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        } else if (lower.endsWith(".html") || lower.endsWith(".htm")) {
            return "text/html";
        } else if (lower.endsWith(".json")) {
            return "application/json";
        } else if (lower.endsWith(".txt")) {
            return "text/plain";
        }
        return "application/octet-stream";
    }

    private static String stripExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Reads one header line as ISO-8859-1, without its CR LF; null at the end of the stream.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
            if (line.size() > 8192) {
                throw new IOException("Header line too long");
            }
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /**
     * A length below 0 sends no Content-Length; the body then ends when the connection closes.
     */
    private static void writeHead(OutputStream out, int code, String reason, String contentType, long length, List<String> extraHeaders) throws IOException {
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(code).append(' ').append(reason).append("\r\n");
        head.append("Content-Type: ").append(contentType).append("\r\n");
        if (length >= 0) {
            head.append("Content-Length: ").append(length).append("\r\n");
        }
        head.append("Cache-Control: no-cache\r\n");
        head.append("Connection: close\r\n");
        if (extraHeaders != null) {
            for (String header : extraHeaders) {
                head.append(header).append("\r\n");
            }
        }
        head.append("\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    private static void sendText(OutputStream out, int code, String reason, String contentType, String text, boolean withBody) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        writeHead(out, code, reason, contentType + "; charset=utf-8", body.length, null);
        if (withBody) {
            out.write(body);
        }
        out.flush();
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // Nothing to do when closing fails.
        }
    }

    /**
     * The bytes of a live file split into what is sent once (header) and what is looped, with its
     * bitrate and the chunk size that plays for about 100 ms.
     */
    static final class LiveSource {
        final String contentType;
        final String title;
        final byte[] header;
        final byte[] loop;
        final int bitrateKbps;
        final int chunkSize;

        private LiveSource(String contentType, String title, byte[] header, byte[] loop, int bitrateKbps, int alignment) {
            this.contentType = contentType;
            this.title = title;
            this.header = header;
            this.loop = loop;
            this.bitrateKbps = bitrateKbps;
            int bytesPerSecond = bitrateKbps > 0 ? bitrateKbps * 125 : FALLBACK_BYTES_PER_SECOND;
            int size = (int) (bytesPerSecond * LIVE_CHUNK_INTERVAL_MS / 1000);
            size = Math.max(alignment, size - size % Math.max(1, alignment));
            this.chunkSize = Math.max(1, size);
        }

        List<String> icyHeaders() {
            List<String> headers = new ArrayList<>();
            headers.add("icy-name: " + title);
            headers.add("icy-br: " + bitrateKbps);
            return headers;
        }

        /**
         * Null for no file or a file with nothing to loop.
         */
        static LiveSource open(File file) throws IOException {
            if (file == null || !file.isFile()) {
                return null;
            }
            byte[] bytes = Files.readAllBytes(file.toPath());
            String title = stripExtension(file.getName());
            String type = contentType(file.getName());
            LiveSource source = "audio/wav".equals(type) ? openWav(bytes, title) : openMp3(bytes, title, type);
            return source != null && source.loop.length > 0 ? source : null;
        }

        /**
         * Finds the fmt and data chunks. The header is sent once with the RIFF and data sizes set
         * to 0xFFFFFFFF, the usual mark of a WAV stream of unknown length; the samples are looped.
         * A file that is not a RIFF WAVE is looped whole.
         */
        private static LiveSource openWav(byte[] bytes, String title) {
            if (bytes.length < 12 || !ascii(bytes, 0, "RIFF") || !ascii(bytes, 8, "WAVE")) {
                return new LiveSource("audio/wav", title, new byte[0], bytes, 0, 1);
            }
            int byteRate = 0;
            int blockAlign = 1;
            int offset = 12;
            while (offset + 8 <= bytes.length) {
                long size = le32(bytes, offset + 4);
                int body = offset + 8;
                if (ascii(bytes, offset, "fmt ") && body + 14 <= bytes.length) {
                    byteRate = (int) le32(bytes, body + 8);
                    blockAlign = Math.max(1, le16(bytes, body + 12));
                } else if (ascii(bytes, offset, "data")) {
                    int end = (int) Math.min(bytes.length, body + size);
                    end -= (end - body) % blockAlign;
                    byte[] header = Arrays.copyOfRange(bytes, 0, body);
                    putLe32(header, 4, 0xFFFFFFFFL);
                    putLe32(header, offset + 4, 0xFFFFFFFFL);
                    byte[] loop = Arrays.copyOfRange(bytes, body, end);
                    int kbps = (int) Math.round(byteRate * 8 / 1000.0);
                    return new LiveSource("audio/wav", title, header, loop, kbps, blockAlign);
                }
                // Chunks are padded to an even size.
                offset = (int) Math.min(Integer.MAX_VALUE, body + size + (size & 1));
            }
            return null;
        }

        /**
         * Skips an ID3v2 tag at the start and an ID3v1 tag at the end, so only MPEG frames are
         * looped; frames resynchronise on their own across the loop point. The bitrate is that of
         * the first frame.
         */
        private static LiveSource openMp3(byte[] bytes, String title, String type) {
            int start = 0;
            if (bytes.length >= 10 && ascii(bytes, 0, "ID3")) {
                int size = ((bytes[6] & 0x7f) << 21) | ((bytes[7] & 0x7f) << 14) | ((bytes[8] & 0x7f) << 7) | (bytes[9] & 0x7f);
                boolean footer = (bytes[5] & 0x10) != 0;
                start = Math.min(bytes.length, 10 + size + (footer ? 10 : 0));
            }
            int end = bytes.length;
            if (end - start >= 128 && ascii(bytes, end - 128, "TAG")) {
                end -= 128;
            }
            int kbps = 0;
            for (int i = start; i + 4 <= end; i++) {
                int rate = mpegBitrate(bytes, i);
                if (rate > 0) {
                    kbps = rate;
                    start = i;
                    break;
                }
            }
            return new LiveSource(type, title, new byte[0], Arrays.copyOfRange(bytes, start, end), kbps, 1);
        }

        private static final int[][] BITRATES = {
            // MPEG-1 layer I, II, III
            {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
            {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
            // MPEG-2 and 2.5 layer I, then layers II and III
            {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},
        };

        /**
         * The bitrate in kbps of an MPEG audio frame header at offset, or 0 when there is none:
         * 11 sync bits, a known version and layer, a bitrate index other than free (0) or bad
         * (15), and a sample rate index other than reserved (3).
         */
        private static int mpegBitrate(byte[] bytes, int offset) {
            int b1 = bytes[offset] & 0xff;
            int b2 = bytes[offset + 1] & 0xff;
            int b3 = bytes[offset + 2] & 0xff;
            if (b1 != 0xff || (b2 & 0xe0) != 0xe0) {
                return 0;
            }
            int version = (b2 >> 3) & 3;
            int layer = (b2 >> 1) & 3;
            int index = (b3 >> 4) & 0xf;
            int sampleRate = (b3 >> 2) & 3;
            if (version == 1 || layer == 0 || index == 0 || index == 15 || sampleRate == 3) {
                return 0;
            }
            int layerNumber = 4 - layer;
            int row;
            if (version == 3) {
                row = layerNumber - 1;
            } else {
                row = layerNumber == 1 ? 3 : 4;
            }
            return BITRATES[row][index];
        }

        private static boolean ascii(byte[] bytes, int offset, String text) {
            if (offset < 0 || offset + text.length() > bytes.length) {
                return false;
            }
            for (int i = 0; i < text.length(); i++) {
                if (bytes[offset + i] != (byte) text.charAt(i)) {
                    return false;
                }
            }
            return true;
        }

        private static long le32(byte[] bytes, int offset) {
            return (bytes[offset] & 0xffL) | ((bytes[offset + 1] & 0xffL) << 8) | ((bytes[offset + 2] & 0xffL) << 16) | ((bytes[offset + 3] & 0xffL) << 24);
        }

        private static int le16(byte[] bytes, int offset) {
            return (bytes[offset] & 0xff) | ((bytes[offset + 1] & 0xff) << 8);
        }

        private static void putLe32(byte[] bytes, int offset, long value) {
            for (int i = 0; i < 4; i++) {
                bytes[offset + i] = (byte) (value >> (8 * i));
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("standin.port", DEFAULT_PORT);
        File folder = new File(args.length > 1 ? args[1] : System.getProperty("standin.folder", "."));
        if (!folder.isDirectory()) {
            System.err.println("Not a folder: " + folder.getAbsolutePath());
            System.exit(2);
        }
        final StandInServer server = new StandInServer(port, folder);
        int bound = server.start();
        System.out.println("Serving " + folder.getAbsolutePath() + " on http://127.0.0.1:" + bound
                + "/ (live stream /live, status /7.html)");
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                server.stop();
            }
        }));
        Thread accept;
        synchronized (server) {
            accept = server.acceptThread;
        }
        if (accept != null) {
            accept.join();
        }
    }
}
