/*
 * Stand-in for the songbook web server that the app reads (Session.DEFAULT_SERVER_HOST). It
 * serves, from the data file songs.tsv beside this folder:
 *   /ajax_song_list_json.php   {"checksum", "data": song rows}, English songs only when asked
 *   /ajax_album_list_json.php  {"checksum", "data": album rows}, English albums only when asked
 *   /mp3/<id>_<version>.mp3    silent MPEG-2.5 Layer III frames of the song's length
 *   /images/album/cover_<id>.png and /images/album/app_icon_blur/galtatec_<id>.jpg
 *                              a small image in the album's colour
 * The checksums are computed from the data sent. JDK only; run it on its own with
 *   java stubs/server/songbook/SongbookServer.java [port] [data file]
 */
package songbook;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The constructor reads the tab-separated data file once, skipping blank and # lines and sorting
 * the other rows by their first field into albums, songs and version titles, then starts serving
 * on a cached thread pool with every path routed to handle. Each request tries the list, mp3 and
 * image routes in order: an unmatched path or unknown song or album gives 404, and any exception
 * gives 500 with its text. A song row's size equals the length of the silent MP3 the mp3 route
 * serves. Every response carries a Last-Modified of the start of the current UTC day.
 */
public class SongbookServer {

    /** MPEG-2.5 Layer III, 8 kbit/s, 8000 Hz, mono: 72-byte frames of 576 samples. */
    private static final byte[] FRAME_HEADER = {(byte) 0xFF, (byte) 0xE3, (byte) 0x18, (byte) 0xC0};
    private static final int FRAME_BYTES = 72, FRAME_SAMPLES = 576, SAMPLE_RATE = 8000;

    private final HttpServer server;
    private final List<String[]> albums = new ArrayList<>();
    private final List<String[]> songs = new ArrayList<>();
    private final Map<String, String> versionTitles = new HashMap<>();
    /** Unix time of today's start (UTC): the files' times are counted back from it. */
    private final long startSeconds = System.currentTimeMillis() / 1000 / 86400 * 86400;

    public SongbookServer(int port, Path dataFile) throws IOException {
        System.setProperty("java.awt.headless", "true");
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            if (line.startsWith("#") || line.isEmpty()) continue;
            String[] f = line.split("\t", -1);
            if (f[0].equals("album")) albums.add(f);
            else if (f[0].equals("version")) versionTitles.put(f[1], f[2]);
            else if (f[0].equals("song")) songs.add(f);
        }
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/songs.tsv");
        new SongbookServer(port, data);
        System.out.println("songbook server on port " + port + ", data " + data);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        boolean english = "1".equals(query.get("enableEnglishSongs"));
        Matcher m;
        try {
            if (path.equals("/ajax_song_list_json.php")) {
                send(exchange, 200, "application/json; charset=utf-8", listJson(songRows(base, english)));
            } else if (path.equals("/ajax_album_list_json.php")) {
                send(exchange, 200, "application/json; charset=utf-8", listJson(albumRows(base, english)));
            } else if ((m = Pattern.compile("/mp3/(-?\\d+)_(\\d+)\\.mp3").matcher(path)).matches() && song(m.group(1), m.group(2)) != null) {
                send(exchange, 200, "audio/mpeg", mp3(Integer.parseInt(song(m.group(1), m.group(2))[7])));
            } else if ((m = Pattern.compile("/images/album/(cover_|app_icon_blur/galtatec_)(\\d+)\\.(png|jpg)").matcher(path)).matches() && album(m.group(2)) != null) {
                send(exchange, 200, "image/" + (m.group(3).equals("png") ? "png" : "jpeg"), image(album(m.group(2))[4], m.group(3)));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private List<String> songRows(String base, boolean english) {
        List<String> rows = new ArrayList<>();
        for (String[] s : songs) {
            if (s[8].equals("1") && !english) continue;
            String[] album = album(s[2]);
            rows.add("[" + s[1] + "," + s[2] + "," + s[3] + "," + str(s[4]) + "," + str(album[2]) + ","
                    + str(versionTitles.getOrDefault(s[3], "")) + "," + str(s[5]) + ","
                    + str(base + "/mp3/" + s[1] + "_" + s[3] + ".mp3") + ","
                    + (startSeconds - Long.parseLong(s[6]) * 86400) + "," + frames(Integer.parseInt(s[7])) * FRAME_BYTES + ","
                    + str(s[9].replace("\\n", "\n")) + "]");
        }
        return rows;
    }

    private List<String> albumRows(String base, boolean english) {
        List<String> rows = new ArrayList<>();
        for (String[] a : albums) {
            if (a[5].equals("1") && !english) continue;
            rows.add("[" + a[1] + "," + str(a[2]) + "," + str(a[3]) + "," + str("") + ","
                    + str(base + "/images/album/cover_" + a[1] + ".png") + "," + startSeconds + "]");
        }
        return rows;
    }

    private static byte[] listJson(List<String> rows) throws NoSuchAlgorithmException {
        String data = "[" + String.join(",", rows) + "]";
        StringBuilder checksum = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data.getBytes(StandardCharsets.UTF_8))) {
            checksum.append(String.format("%02x", b));
        }
        return ("{\"checksum\":\"" + checksum + "\",\"data\":" + data + "}").getBytes(StandardCharsets.UTF_8);
    }

    private String[] song(String id, String versionId) {
        for (String[] s : songs) if (s[1].equals(id) && s[3].equals(versionId)) return s;
        return null;
    }

    private String[] album(String id) {
        for (String[] a : albums) if (a[1].equals(id)) return a;
        return null;
    }

    private static int frames(int seconds) {
        return (seconds * SAMPLE_RATE + FRAME_SAMPLES - 1) / FRAME_SAMPLES;
    }

    private static byte[] mp3(int seconds) {
        byte[] bytes = new byte[frames(seconds) * FRAME_BYTES];
        for (int i = 0; i < bytes.length; i += FRAME_BYTES) System.arraycopy(FRAME_HEADER, 0, bytes, i, 4);
        return bytes;
    }

    private static byte[] image(String colour, String format) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode(colour).getRGB();
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format.equals("png") ? "png" : "jpeg", out);
        return out.toByteArray();
    }

    /** A JSON string; characters outside ASCII are escaped, so any client charset reads it. */
    private static String str(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        exchange.getResponseHeaders().set("Last-Modified", http.format(new Date(startSeconds * 1000)));
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
