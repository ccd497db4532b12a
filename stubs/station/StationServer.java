/*
 * Stand-in for the radio station's API (stubs/): a small HTTP server on localhost that plays a
 * playlist by the clock and answers the endpoints the app reads. It serves no audio stream; on
 * this host the phone's audio player is Robolectric's MediaPlayer.
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays one playlist line (an "Artist - Song" or a bare title) every secondsPerTrack seconds: the
 * track playing is the clock's seconds divided by secondsPerTrack, modulo the playlist's length.
 * GET /NowPlaying, GET /History (the tracks before the current one, newest first), the artwork
 * /artwork/N.png and /artwork/N-large.png (a solid colour per track) and the logo /logo.png.
 */
public class StationServer {
    public static final Color LOGO_COLOUR = Color.GRAY;

    private final List<String> playlist;
    private final int secondsPerTrack;
    private final HttpServer server;

    public StationServer(int port, List<String> playlist, int secondsPerTrack) throws IOException {
        this.playlist = playlist;
        this.secondsPerTrack = secondsPerTrack;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    public StationServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int currentTrack() {
        return (int) (System.currentTimeMillis() / 1000 / secondsPerTrack % playlist.size());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/NowPlaying")) {
                send(exchange, "application/json", new JSONObject().put("current_track", track(currentTrack())).toString());
            } else if (path.equals("/History")) {
                JSONArray tracks = new JSONArray();
                int current = currentTrack();
                for (int back = 1; back < playlist.size(); back++)
                    tracks.put(track((current - back + playlist.size()) % playlist.size()));
                send(exchange, "application/json", new JSONObject().put("tracks", tracks).toString());
            } else if (path.equals("/logo.png")) {
                send(exchange, "image/png", png(LOGO_COLOUR, 96));
            } else if (path.matches("/artwork/\\d+(-large)?\\.png")
                    && Integer.parseInt(path.replaceAll("\\D", "")) < playlist.size()) {
                int index = Integer.parseInt(path.replaceAll("\\D", ""));
                send(exchange, "image/png", png(trackColour(index), path.contains("-large") ? 96 : 48));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            exchange.close();
        }
    }

    private JSONObject track(int index) throws JSONException {
        String base = "http://localhost:" + server.getAddress().getPort() + "/artwork/" + index;
        return new JSONObject()
                .put("title", playlist.get(index))
                .put("artwork_url", base + ".png")
                .put("artwork_url_large", base + "-large.png");
    }

    /** A saturated colour for each track, so that none looks like the grey logo. */
    public static Color trackColour(int index) {
        return Color.getHSBColor((index * 0.618f) % 1f, 0.8f, 0.9f);
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException {
        send(exchange, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] png(Color colour, int size) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++)
                image.setRGB(x, y, colour.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Reads a playlist file: one track a line, blank lines left out. */
    public static List<String> readPlaylist(String file) throws IOException {
        List<String> tracks = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8))
            if (!line.trim().isEmpty())
                tracks.add(line.trim());
        return tracks;
    }
}
