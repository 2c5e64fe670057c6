/*
 * Each request is handled by answering from the data folder as it stands at that moment: handle
 * strips the leading slash and passes the path to answer, which builds tagged text for the five
 * known names and returns null for any other name so the request falls through to sendFile. For
 * /packs/ paths, sendFile looks for the same path with .zip added. sendFile reads ranges.txt
 * afresh on every call. Any IOException raised along the way answers 404 with no body. This
 * includes an unreadable update.txt or donators.txt, a file that is missing, and a canonical path
 * that falls outside the data folder. The exchange is closed in every case.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * A stand-in for the app maker's notices server, which can't be had here. WebService reaches it
 * when the system property musicalculator.notices names its base, e.g. http://127.0.0.1:8080/.
 * Every answer is made from the data folder at the time of the request.
 *
 * Data folder:
 *   packs/NAME.zip      a sound pack; the zip holds the folder NAME/ with its sounds. NAME must
 *                       need no escaping in a URL. Listed by /soundpacklist as .../packs/NAME.
 *   update.txt          the newest version: a number (the app compares it with its release
 *                       date), a date line, the name of its file in files/, then the notes.
 *   files/              files the answers point at (the update's file), served as they are.
 *   messages/ID.txt     one message each: header lines "Title: ", "Publisher: ", "Time: ",
 *                       "Priority: " (the app hides priority 隐藏) and "Link: ", all optional,
 *                       then an empty line and the body. The file name less .txt is its id.
 *   background/         the theme picture: the first file by name.
 *   donators.txt        the thanks list.
 *   ranges.txt          optional, how files answer a Range: "ignored" sends every file whole with
 *                       200 and no Accept-Ranges, as a server without ranges does; "failing"
 *                       answers a ranged request 503; a number N sends at most N bytes of a range.
 * Paths: /soundpacklist, /updateinfo, /messages, /backgroundpath, /donators; any other path is a
 * file of the folder, sent with Content-Length and "Accept-Ranges: bytes" and, for
 * "Range: bytes=a-b", as 206 with Content-Range. A missing file or a path out of the folder
 * answers 404.
 *
 * By hand: java stubs/NoticesServer.java DATA_DIR PORT (it listens on 127.0.0.1). Tests call
 * start(dataDir, 0) and read the port from the returned server.
 */
public class NoticesServer implements HttpHandler {
    private static final Charset UTF_8 = Charset.forName("utf-8");
    // Header names of a message file and the tags Message2 reads for them.
    private static final String[][] TAGS = {{"Title", "\u6807\u9898"}, {"Publisher", "\u53D1\u5E03\u4EBA"},
            {"Time", "\u65F6\u95F4"}, {"Priority", "\u4F18\u5148\u7EA7"}, {"Link", "\u94FE\u63A5"}};

    private final File data;

    private NoticesServer(File data) {
        this.data = data;
    }

    public static HttpServer start(File data, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new NoticesServer(data));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Notices stand-in: -Dmusicalculator.notices=http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            // Answers point back at the address the request came in on.
            String base = "http://" + exchange.getLocalAddress().getHostString() + ":" + exchange.getLocalAddress().getPort();
            String answer = answer(path.substring(1), base);
            if (answer != null) {
                // A line goes before the opening tag; the parsers find the tag wherever it stands.
                byte[] body = ("notices stand-in\n" + answer).getBytes(UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else sendFile(exchange, path.startsWith("/packs/") ? new File(data, path + ".zip") : new File(data, path));
        } catch (IOException e) {
            exchange.sendResponseHeaders(404, -1);
        } finally {
            exchange.close();
        }
    }

    private String answer(String name, String base) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (name.equals("soundpacklist")) {
            for (String f : list("packs"))
                if (f.endsWith(".zip"))
                    sb.append("[sp]").append(base).append("/packs/").append(f, 0, f.length() - 4).append("[/sp]\n");
        } else if (name.equals("updateinfo")) {
            List<String> lines = read("update.txt");
            sb.append("[update]");
            for (int i = 0; i < lines.size(); i++)
                sb.append(i == 0 ? "" : "\n").append(i == 2 ? base + "/files/" : "").append(lines.get(i));
            sb.append("[/update]");
        } else if (name.equals("messages")) {
            for (String f : list("messages")) {
                List<String> lines = read("messages/" + f);
                sb.append("[\u6D88\u606F][ID]").append(f.replaceFirst("\\.txt$", "")).append("[/ID]");
                int i = 0;
                for (; i < lines.size() && !lines.get(i).isEmpty(); i++)
                    for (String[] tag : TAGS)
                        if (lines.get(i).startsWith(tag[0] + ":"))
                            sb.append('[').append(tag[1]).append(']').append(lines.get(i).substring(tag[0].length() + 1).trim()).append("[/").append(tag[1]).append(']');
                sb.append("[\u6B63\u6587]");
                for (int j = i + 1; j < lines.size(); j++)
                    sb.append(j == i + 1 ? "" : "\n").append(lines.get(j));
                sb.append("[/\u6B63\u6587][/\u6D88\u606F]\n");
            }
        } else if (name.equals("backgroundpath")) {
            String[] pictures = list("background");
            if (pictures.length > 0) sb.append("[path]").append(base).append("/background/").append(pictures[0]).append("[/path]");
        } else if (name.equals("donators")) {
            sb.append("[thx]").append(new String(Files.readAllBytes(new File(data, "donators.txt").toPath()), UTF_8)).append("[/thx]");
        } else return null;
        return sb.toString();
    }

    private String[] list(String folder) {
        String[] names = new File(data, folder).list();
        if (names == null) return new String[0];
        Arrays.sort(names);
        return names;
    }

    private List<String> read(String name) throws IOException {
        return Files.readAllLines(new File(data, name).toPath(), UTF_8);
    }

    private void sendFile(HttpExchange exchange, File file) throws IOException {
        if (!file.getCanonicalPath().startsWith(data.getCanonicalPath() + File.separator) || !file.isFile())
            throw new IOException("no file " + file);
        RandomAccessFile input = new RandomAccessFile(file, "r");
        try {
            long total = input.length(), first = 0, last = total - 1;
            String ranges = new File(data, "ranges.txt").isFile() ? read("ranges.txt").get(0).trim() : "";
            String range = ranges.equals("ignored") ? null : exchange.getRequestHeaders().getFirst("Range");
            if (range != null && ranges.equals("failing")) {
                exchange.sendResponseHeaders(503, -1);
                return;
            }
            if (!ranges.equals("ignored")) exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            if (range != null && range.startsWith("bytes=")) {
                String[] ends = range.substring(6).split("-", -1);
                first = Long.parseLong(ends[0].trim());
                if (!ends[1].trim().isEmpty()) last = Math.min(last, Long.parseLong(ends[1].trim()));
                if (ranges.matches("[0-9]+")) last = Math.min(last, first + Long.parseLong(ranges) - 1);
                exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + total);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(range == null ? 200 : 206, last - first + 1);
            OutputStream output = exchange.getResponseBody();
            input.seek(first);
            byte[] buffer = new byte[8192];
            for (long left = last - first + 1; left > 0; ) {
                int size = input.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (size < 0) break;
                output.write(buffer, 0, size);
                left -= size;
            }
        } finally {
            input.close();
        }
    }
}
