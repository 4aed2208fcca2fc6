/*
 * Stand-in for an internet radio (SHOUTcast-style) server, for the app's tests and local runs.
 * No such server is packaged, so this small replacement serves what the app asks of one:
 *
 *   /audio/remote.wav     a remote audio file (audio/wav, a generated 1 s tone)
 *   /redirect/remote.wav  302 to /audio/remote.wav
 *   /live.pls             a .pls playlist whose File1 is this server's /live
 *   /live                 an endless live audio stream (audio/mpeg, ICY headers) until the client leaves
 *   /7.html               SHOUTcast status line, counted from this server's own /live clients
 *   /page.html            a small text/html page
 *   /error                HTTP 500
 *   anything else         404
 *
 * Run alone: java stubs/RadioServer.java [port]   (default port 8354, runs until killed)
 * In tests:  new RadioServer(0).start(); ... getPort() ...; stop();
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class RadioServer {

    public static final int DEFAULT_PORT = 8354;
    /**
     * The limit is only reported in the status line; stream() accepts any number of clients,
     * whereas a SHOUTcast server turns away listeners once its configured maximum is reached.
     */
    public static final int MAX_LISTENERS = 32;
    public static final int BITRATE = 64;
    public static final String STATION_NAME = "Stand-in Radio";
    public static final String SONG_TITLE = "Stand-in Radio - Test Tone";

    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    private static final Charset UTF8 = Charset.forName("UTF-8");

    // Live stream: MPEG-1 Layer III frames, 64 kbit/s, 48 kHz, mono, 192 bytes each.
    // Their side info and main data are all zero, so decoders read them as silence.
    private static final int FRAME_SIZE = 192;
    // 10 frames (1920 bytes) every 240 ms = 8000 bytes/s = 64 kbit/s.
    private static final int FRAMES_PER_TICK = 10;
    private static final long TICK_MILLIS = 240;

    private static final byte[] WAV = makeWav();
    private static final byte[] LIVE_CHUNK = makeLiveChunk();

    private final int requestedPort;
    private final boolean statusPage;

    private ServerSocket serverSocket;
    private ExecutorService executor;
    private final Set<Socket> openSockets = new HashSet<Socket>();

    // Stream clients: current count, peak, and current clients per address (its size = unique listeners).
    private int currentListeners;
    private int peakListeners;
    private final Map<String, Integer> listenerAddresses = new HashMap<String, Integer>();

    public RadioServer(int port) {
        this(port, true);
    }

    /** @param statusPage false to answer /7.html with 404, as a server with no status page does. */
    public RadioServer(int port, boolean statusPage) {
        this.requestedPort = port;
        this.statusPage = statusPage;
    }

    /** @throws UncheckedIOException when the port cannot be bound */
    public synchronized void start() {
        if (serverSocket != null) {
            return;
        }
        ServerSocket socket = null;
        try {
            socket = new ServerSocket();
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(requestedPort));
        } catch (IOException e) {
            if (socket != null) {
                closeQuietly(socket);
            }
            throw new UncheckedIOException(e);
        }
        serverSocket = socket;
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "RadioServer");
                t.setDaemon(true);
                return t;
            }
        });
        final ServerSocket listening = socket;
        final ExecutorService pool = executor;
        pool.execute(new Runnable() {
            @Override
            public void run() {
                acceptLoop(listening, pool);
            }
        });
    }

    public synchronized void stop() {
        if (serverSocket == null) {
            return;
        }
        closeQuietly(serverSocket);
        serverSocket = null;
        synchronized (openSockets) {
            for (Socket s : openSockets) {
                closeQuietly(s);
            }
            openSockets.clear();
        }
        executor.shutdownNow();
        try {
            // The port is free again once the accept loop has ended.
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        executor = null;
    }

    /** The bound port once started (useful with port 0), else the port given to the constructor. */
    public synchronized int getPort() {
        return serverSocket != null ? serverSocket.getLocalPort() : requestedPort;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        RadioServer server = new RadioServer(port);
        server.start();
        System.out.println("Stand-in radio server on http://localhost:" + server.getPort() + "/");
        Thread.currentThread().join();
    }

    private void acceptLoop(ServerSocket listening, ExecutorService pool) {
        while (!listening.isClosed()) {
            final Socket client;
            try {
                client = listening.accept();
            } catch (IOException e) {
                return;
            }
            synchronized (openSockets) {
                openSockets.add(client);
            }
            try {
                pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            handle(client);
                        } catch (IOException e) {
                            // client gone or server stopping
                        } finally {
                            synchronized (openSockets) {
                                openSockets.remove(client);
                            }
                            closeQuietly(client);
                        }
                    }
                });
            } catch (RuntimeException e) {
                // pool shut down by stop()
                closeQuietly(client);
                return;
            }
        }
    }

    private void handle(Socket client) throws IOException {
        client.setSoTimeout(10000);
        InputStream in = client.getInputStream();
        OutputStream out = client.getOutputStream();
        String requestLine = readLine(in);
        if (requestLine == null) {
            return;
        }
        String line;
        do {
            // Request headers are read and dropped, so an Icy-MetaData request is ignored; a
            // SHOUTcast server given that header interleaves metadata blocks in the stream, which
            // this server never does.
            line = readLine(in);
        } while (line != null && line.length() > 0);

        String[] parts = requestLine.split(" ");
        if (parts.length < 2) {
            send(out, 400, "Bad Request", "text/plain", bytes("Bad request\n"), true);
            return;
        }
        String method = parts[0];
        boolean body = !"HEAD".equals(method);
        if (!"GET".equals(method) && body) {
            send(out, 405, "Method Not Allowed", "text/plain", bytes("Method not allowed\n"), true);
            return;
        }
        String path = parts[1];
        int scheme = path.indexOf("://");
        if (scheme >= 0) {
            int slash = path.indexOf('/', scheme + 3);
            path = slash >= 0 ? path.substring(slash) : "/";
        }
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }

        if ("/audio/remote.wav".equals(path)) {
            send(out, 200, "OK", "audio/wav", WAV, body);
        } else if ("/redirect/remote.wav".equals(path)) {
            String location = "http://localhost:" + getPort() + "/audio/remote.wav";
            out.write(bytes("HTTP/1.1 302 Found\r\nLocation: " + location
                    + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"));
            out.flush();
        } else if ("/live.pls".equals(path)) {
            String pls = "[playlist]\n"
                    + "File1=http://localhost:" + getPort() + "/live\n"
                    + "Title1=Stand-in live stream\n"
                    + "Length1=-1\n"
                    + "NumberOfEntries=1\n"
                    + "Version=2\n";
            send(out, 200, "OK", "audio/x-scpls", bytes(pls), body);
        } else if ("/live".equals(path)) {
            stream(client, in, out, body);
        } else if ("/7.html".equals(path) && statusPage) {
            send(out, 200, "OK", "text/html", statusHtml().getBytes(UTF8), body);
        } else if ("/page.html".equals(path)) {
            String html = "<html><head><title>Stand-in Radio</title></head>"
                    + "<body><p>This is a web page, not audio.</p></body></html>\n";
            send(out, 200, "OK", "text/html; charset=utf-8", html.getBytes(UTF8), body);
        } else if ("/error".equals(path)) {
            send(out, 500, "Internal Server Error", "text/plain", bytes("Internal server error\n"), body);
        } else {
            send(out, 404, "Not Found", "text/plain", bytes("Not found\n"), body);
        }
    }

    private String statusHtml() {
        int current;
        int peak;
        int unique;
        synchronized (listenerAddresses) {
            current = currentListeners;
            peak = peakListeners;
            unique = listenerAddresses.size();
        }
        return "<html><body>" + current + ",1," + peak + "," + MAX_LISTENERS + "," + unique + ","
                + BITRATE + "," + SONG_TITLE + "</body></html>";
    }

    private void stream(Socket client, InputStream in, OutputStream out, boolean body) throws IOException {
        // No icy-metaint header is sent, matching the absence of metadata blocks in the stream.
        String header = "HTTP/1.0 200 OK\r\n"
                + "Content-Type: audio/mpeg\r\n"
                + "icy-name: " + STATION_NAME + "\r\n"
                + "icy-genre: Test\r\n"
                + "icy-pub: 0\r\n"
                + "icy-br: " + BITRATE + "\r\n"
                + "Cache-Control: no-cache\r\n"
                + "Connection: close\r\n\r\n";
        out.write(bytes(header));
        out.flush();
        if (!body) {
            return;
        }
        String address = client.getInetAddress().getHostAddress();
        synchronized (listenerAddresses) {
            currentListeners++;
            if (currentListeners > peakListeners) {
                peakListeners = currentListeners;
            }
            Integer n = listenerAddresses.get(address);
            listenerAddresses.put(address, n == null ? 1 : n + 1);
        }
        try {
            byte[] ignored = new byte[512];
            long next = System.currentTimeMillis();
            while (true) {
                // Each tick resends the same fixed chunk of silent frames rather than relaying a
                // source's audio.
                out.write(LIVE_CHUNK);
                out.flush();
                next += TICK_MILLIS;
                // Wait for the next tick by reading: end of input means the client has left.
                long wait;
                while ((wait = next - System.currentTimeMillis()) > 0) {
                    client.setSoTimeout((int) wait);
                    try {
                        if (in.read(ignored) < 0) {
                            return;
                        }
                    } catch (SocketTimeoutException e) {
                        break;
                    }
                }
            }
        } finally {
            synchronized (listenerAddresses) {
                currentListeners--;
                Integer n = listenerAddresses.get(address);
                if (n == null || n <= 1) {
                    listenerAddresses.remove(address);
                } else {
                    listenerAddresses.put(address, n - 1);
                }
            }
        }
    }

    private static void send(OutputStream out, int code, String reason, String type, byte[] content,
            boolean body) throws IOException {
        String header = "HTTP/1.1 " + code + " " + reason + "\r\n"
                + "Content-Type: " + type + "\r\n"
                + "Content-Length: " + content.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(bytes(header));
        if (body) {
            out.write(content);
        }
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') {
                break;
            }
            if (c != '\r' && line.size() < 8192) {
                line.write(c);
            }
        }
        if (c < 0 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), LATIN1);
    }

    private static byte[] bytes(String s) {
        return s.getBytes(LATIN1);
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // ignore
        }
    }

    /** 1 s of a 440 Hz sine, 8 kHz, mono, 8-bit unsigned PCM, in a WAV (RIFF) container. */
    private static byte[] makeWav() {
        int rate = 8000;
        int samples = rate;
        byte[] wav = new byte[44 + samples];
        putAscii(wav, 0, "RIFF");
        putLe(wav, 4, 36 + samples, 4);
        putAscii(wav, 8, "WAVE");
        putAscii(wav, 12, "fmt ");
        putLe(wav, 16, 16, 4);      // fmt chunk size
        putLe(wav, 20, 1, 2);       // PCM
        putLe(wav, 22, 1, 2);       // mono
        putLe(wav, 24, rate, 4);    // sample rate
        putLe(wav, 28, rate, 4);    // byte rate
        putLe(wav, 32, 1, 2);       // block align
        putLe(wav, 34, 8, 2);       // bits per sample
        putAscii(wav, 36, "data");
        putLe(wav, 40, samples, 4);
        for (int i = 0; i < samples; i++) {
            double v = Math.sin(2 * Math.PI * 440 * i / rate);
            wav[44 + i] = (byte) (128 + (int) Math.round(100 * v));
        }
        return wav;
    }

    private static byte[] makeLiveChunk() {
        byte[] chunk = new byte[FRAME_SIZE * FRAMES_PER_TICK];
        for (int f = 0; f < FRAMES_PER_TICK; f++) {
            int o = f * FRAME_SIZE;
            chunk[o] = (byte) 0xFF;     // sync
            chunk[o + 1] = (byte) 0xFB; // MPEG-1, Layer III, no CRC
            chunk[o + 2] = (byte) 0x54; // 64 kbit/s, 48 kHz, no padding
            chunk[o + 3] = (byte) 0xC0; // mono
        }
        return chunk;
    }

    private static void putAscii(byte[] b, int off, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[off + i] = (byte) s.charAt(i);
        }
    }

    private static void putLe(byte[] b, int off, int value, int size) {
        for (int i = 0; i < size; i++) {
            b[off + i] = (byte) (value >>> (8 * i));
        }
    }
}
