// Stand-in for the disaster prevention map's server (http://www.mapserver.example/demo/bio_ict/<name>.php),
// which cannot be had here. It answers the multipart POSTs the app sends, keeps terminals, entries and
// pictures in memory, and serves the icon and category masters of masters.tsv beside it.
// Alone: java -Djdk.net.hosts.file=stubs/hosts stubs/servers/mapserver/MapServer.java (as root: port 80).
package mapserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MapServer {
    /** More entries than this in the asked box are answered with rtn1000. */
    public static final int LIMIT = 1000;

    private static final String[] TERMINAL = {"AndroidID", "Username", "Password", "PrevLatitude", "PrevLongitude"};

    static class Entry {
        int gpsId, latitude, longitude, delflg;
        String androidId, memo, icon, registered, updated;
        byte[] image;
    }

    private final Map<String, Map<String, String>> terminals = new HashMap<>();
    private final Map<Integer, Entry> entries = new LinkedHashMap<>();
    private final List<String[]> masters = new ArrayList<>();
    private int lastGpsId = 0;

    public static void main(String[] args) throws Exception {
        start(Path.of("stubs/servers/mapserver/masters.tsv"));
        System.out.println("MapServer listening on www.mapserver.example:80");
    }

    public static HttpServer start(Path mastersFile) throws IOException {
        MapServer map = new MapServer();
        for (String line : Files.readAllLines(mastersFile, StandardCharsets.UTF_8)) {
            if (!line.startsWith("#")) map.masters.add(line.split("\t"));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("www.mapserver.example"), 80), 0);
        server.createContext("/demo/bio_ict/", exchange -> {
            try (exchange) {
                String name = exchange.getRequestURI().getPath().replaceAll(".*/(\\w+)\\.php$", "$1");
                byte[] body;
                synchronized (map) {
                    body = map.answer(name, parts(exchange));
                }
                if (body == null) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
        });
        server.start();
        return server;
    }

    private byte[] answer(String name, Map<String, byte[]> parts) throws IOException {
        switch (name) {
            case "get_icon_master_data": return json(masterRows("icon", "Icon", "CCode", "File", "Dispname"));
            case "get_category_master_data": return json(masterRows("category", "Code", "Name"));
            case "get_terminal_data": {
                List<Map<String, Object>> rows = new ArrayList<>();
                Map<String, String> terminal = terminals.get(text(parts, "AndroidID"));
                if (terminal != null) rows.add(new LinkedHashMap<String, Object>(terminal));
                return json(rows);
            }
            case "insert_terminal_data":
            case "update_terminal_data": {
                String androidId = text(parts, "AndroidID");
                if (name.startsWith("insert") == terminals.containsKey(androidId)) return plain(0);
                Map<String, String> terminal = new LinkedHashMap<>();
                for (String key : TERMINAL) terminal.put(key, text(parts, key));
                terminals.put(androidId, terminal);
                return plain(1);
            }
            case "insert_map_data": {
                int gpsId = Integer.parseInt(text(parts, "GPSID"));
                Entry entry = entries.get(gpsId);
                if (entry == null) {
                    entry = new Entry();
                    entry.gpsId = ++lastGpsId;
                    entry.androidId = text(parts, "AndroidID");
                    entry.registered = now();
                    entries.put(entry.gpsId, entry);
                }
                entry.latitude = Integer.parseInt(text(parts, "Latitude"));
                entry.longitude = Integer.parseInt(text(parts, "Longitude"));
                entry.memo = text(parts, "Memo");
                entry.icon = text(parts, "Icon");
                entry.updated = now();
                if (parts.containsKey("Image")) entry.image = parts.get("Image");
                return plain(entry.gpsId);
            }
            case "delete_map_data": {
                Entry entry = entries.get(Integer.parseInt(text(parts, "GPSID")));
                if (entry == null || entry.delflg == 1) return plain(0);
                entry.delflg = 1;
                entry.updated = now();
                return plain(1);
            }
            case "get_image_data": {
                Entry entry = entries.get(Integer.parseInt(text(parts, "GPSID")));
                return entry == null || entry.image == null ? new byte[0] : entry.image;
            }
            case "rdownload_map_data": {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Entry e : entries.values()) {
                    if (e.delflg != 0) continue;
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("GPSID", e.gpsId);
                    row.put("Latitude", e.latitude);
                    row.put("Longitude", e.longitude);
                    row.put("icon", e.icon);
                    row.put("memo", e.memo);
                    row.put("image_flg", e.image == null ? 0 : 1);
                    rows.add(row);
                }
                return json(rows);
            }
            case "download_map_data": return download(parts);
            default: return null;
        }
    }

    /** The entries in the box, deleted ones included, as one CSV in a ZIP; rtn0 or rtn1000 otherwise. */
    private byte[] download(Map<String, byte[]> parts) throws IOException {
        StringBuilder csv = new StringBuilder();
        int count = 0;
        for (Entry e : entries.values()) {
            if (e.latitude < Integer.parseInt(text(parts, "SrtLatitude")) || e.latitude > Integer.parseInt(text(parts, "EndLatitude"))
                    || e.longitude < Integer.parseInt(text(parts, "SrtLongitude")) || e.longitude > Integer.parseInt(text(parts, "EndLongitude"))) {
                continue;
            }
            count++;
            csv.append(String.join(",", String.valueOf(count), String.valueOf(e.gpsId), e.androidId,
                    String.valueOf(e.latitude), String.valueOf(e.longitude), e.registered, e.updated,
                    e.image == null ? "-" : e.gpsId + ".jpg", e.memo.replace("\n", "<br>"), e.icon,
                    e.image == null ? "0" : "1", String.valueOf(e.delflg))).append("\n");
        }
        if (count == 0) return "rtn0".getBytes(StandardCharsets.US_ASCII);
        if (count > LIMIT) return "rtn1000".getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("map_data.csv"));
            out.write(csv.toString().getBytes(StandardCharsets.UTF_8));
        }
        return zip.toByteArray();
    }

    private List<Map<String, Object>> masterRows(String kind, String... keys) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String[] line : masters) {
            if (!line[0].equals(kind)) continue;
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 0; i < keys.length; i++) row.put(keys[i], line[i + 1]);
            rows.add(row);
        }
        return rows;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
    }

    private static byte[] plain(int value) {
        return String.valueOf(value).getBytes(StandardCharsets.US_ASCII);
    }

    /** A JSON array of objects in UTF-8; control characters are escaped. */
    private static byte[] json(List<Map<String, Object>> rows) {
        StringBuilder sb = new StringBuilder("[");
        for (Map<String, Object> row : rows) {
            sb.append(sb.length() > 1 ? ",{" : "{");
            int n = 0;
            for (Map.Entry<String, Object> field : row.entrySet()) {
                if (n++ > 0) sb.append(',');
                sb.append('"').append(field.getKey()).append("\":");
                if (field.getValue() instanceof Integer) {
                    sb.append(field.getValue());
                    continue;
                }
                sb.append('"');
                for (char c : String.valueOf(field.getValue()).toCharArray()) {
                    if (c == '"' || c == '\\') sb.append('\\').append(c);
                    else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
                sb.append('"');
            }
            sb.append('}');
        }
        return sb.append(']').toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String text(Map<String, byte[]> parts, String name) {
        byte[] value = parts.get(name);
        return value == null ? "" : new String(value, StandardCharsets.UTF_8);
    }

    /** The parts of a multipart/form-data body by name; an empty map for any other body. */
    static Map<String, byte[]> parts(HttpExchange exchange) throws IOException {
        Map<String, byte[]> parts = new HashMap<>();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (at < 0) return parts;
        byte[] delimiter = ("\r\n--" + type.substring(at + 9).replace("\"", "").split(";")[0]).getBytes(StandardCharsets.ISO_8859_1);
        String text = "\r\n" + new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf(new String(delimiter, StandardCharsets.ISO_8859_1));
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int headersEnd = text.indexOf("\r\n\r\n", headersStart);
            int next = text.indexOf(new String(delimiter, StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0 || next < 0) break;
            String headers = text.substring(headersStart, headersEnd);
            String name = headers.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
            parts.put(name, text.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1));
            start = next;
        }
        return parts;
    }
}
