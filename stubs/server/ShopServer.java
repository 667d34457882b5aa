/*
 * Stand-in for the app's server (api.snapstudio.example and jobs.snapstudio.example, which can't be had here):
 * a program of its own on the JDK's HTTP server that answers, over http and https on this machine, the requests
 * the app sends under /api-v75/, from the catalogue file beside it (catalogue.txt):
 *   shop.php          frame categories with their frames, skip/row paging, "003" past the end
 *   shop_preview.php  a frame (frameid), a frame category (framecat) or a sticker pack (stcat); "003" if unknown
 *   shop_search.php   categories and sticker packs whose names (or their frames' or stickers' names) hold the
 *                     keyword, skip/row paging; "002" (with empty lists) for a blank keyword
 *   profile.php       "000"
 *   shop_buy_item.php billing: always unpaid, "012" ("003" for an unknown id)
 * and serves the images those answers name under /images/ as plain placeholder PNGs.
 * For https it makes its own self-signed key at start with keytool (server.p12 in the keys folder) and writes its
 * certificate to trust.p12 there: a client trusts it with -Djavax.net.ssl.trustStore=<keys>/trust.p12
 * -Djavax.net.ssl.trustStorePassword=changeit.
 *
 * Run:  java stubs/server/ShopServer.java [--http 8080] [--https 8443] [--keys DIR] [--data FILE] [--log FILE]
 *       [--parent PID]     (port 0 picks a free port; --parent: exit when that process ends)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ShopServer {

    static final String PASSWORD = "changeit";
    static final String API = "/api-v75/";

    /** A frame category or sticker pack (with its frames or stickers as children), or a frame or sticker. */
    static class Item {
        String kind, id, name, price = "0", description = "", author = "";
        int ads;
        Item parent;
        final List<Item> children = new ArrayList<>();
    }

    static final List<Item> categories = new ArrayList<>();
    static final List<Item> packs = new ArrayList<>();
    /** Every item by kind + id, e.g. "frame101". */
    static final Map<String, Item> items = new HashMap<>();
    static PrintStream log = System.out;

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        System.setProperty("java.awt.headless", "true");
        readCatalogue(Paths.get(options.getOrDefault("--data", "stubs/server/catalogue.txt")));
        if (options.containsKey("--log")) {
            log = new PrintStream(new FileOutputStream(options.get("--log"), true), true, "UTF-8");
        }
        Path keys = Paths.get(options.getOrDefault("--keys", System.getProperty("java.io.tmpdir") + "/shop-server-keys"));
        SSLContext ssl = makeKeys(keys);

        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, Integer.parseInt(options.getOrDefault("--http", "8080"))), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, Integer.parseInt(options.getOrDefault("--https", "8443"))), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.createContext("/", exchange -> handle(exchange, "http"));
        https.createContext("/", exchange -> handle(exchange, "https"));
        http.setExecutor(Executors.newFixedThreadPool(4));
        https.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
        https.start();
        System.out.println("ShopServer: http://localhost:" + http.getAddress().getPort()
                + " https://localhost:" + https.getAddress().getPort() + " trust store " + keys.resolve("trust.p12"));

        if (options.containsKey("--parent")) {
            long parent = Long.parseLong(options.get("--parent"));
            while (ProcessHandle.of(parent).map(ProcessHandle::isAlive).orElse(false)) {
                Thread.sleep(1000);
            }
            System.exit(0);
        }
    }

    static void readCatalogue(Path file) throws IOException {
        Item category = null, pack = null;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.trim().startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|");
            for (int i = 0; i < f.length; i++) {
                f[i] = f[i].trim();
            }
            Item item = new Item();
            item.kind = f[0];
            item.id = f[1];
            item.name = f[2];
            switch (item.kind) {
                case "category":
                    item.author = f[3];
                    categories.add(category = item);
                    break;
                case "pack":
                    packs.add(pack = item);
                    break;
                case "frame":
                case "sticker":
                    item.parent = item.kind.equals("frame") ? category : pack;
                    item.parent.children.add(item);
                    item.author = item.parent.author;
                    break;
                default:
                    throw new IOException("Unknown entry: " + line);
            }
            if (f.length > 5) {
                item.price = f[3];
                item.ads = Integer.parseInt(f[4]);
                item.description = f[5];
            }
            items.put(item.kind + item.id, item);
        }
    }

    /** Makes a new self-signed key for localhost with keytool and the trust store that holds its certificate. */
    static SSLContext makeKeys(Path dir) throws Exception {
        Files.createDirectories(dir);
        Path server = dir.resolve("server.p12"), cert = dir.resolve("server.cer"), trust = dir.resolve("trust.p12");
        for (Path p : new Path[] {server, cert, trust}) {
            Files.deleteIfExists(p);
        }
        keytool("-genkeypair", "-alias", "shop", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-keystore", server.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool("-exportcert", "-alias", "shop", "-keystore", server.toString(), "-storepass", PASSWORD, "-file", cert.toString());
        keytool("-importcert", "-noprompt", "-alias", "shop", "-file", cert.toString(),
                "-keystore", trust.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(server.toFile())) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
    }

    static void handle(HttpExchange exchange, String scheme) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                params.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            log.println(exchange.getRequestMethod() + " " + scheme + " " + path + " " + params);
            String base = scheme + "://" + exchange.getRequestHeaders().getFirst("Host");

            if (path.startsWith("/images/")) {
                byte[] png = image(path.substring("/images/".length()));
                send(exchange, png == null ? 404 : 200, "image/png", png == null ? new byte[0] : png);
                return;
            }
            Object answer = null;
            switch (path) {
                case API + "shop.php":
                    answer = categoryList(params, base);
                    break;
                case API + "shop_preview.php":
                    answer = preview(params, base);
                    break;
                case API + "shop_search.php":
                    answer = search(params, base);
                    break;
                case API + "profile.php":
                    answer = object("status", "000");
                    break;
                case API + "shop_buy_item.php":
                    answer = buy(params);
                    break;
            }
            if (answer == null) {
                send(exchange, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "application/json; charset=utf-8", json(answer).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace(log);
            send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static Object categoryList(Map<String, String> params, String base) {
        List<Object> page = page(categories, params, 21);
        if (page.isEmpty()) {
            return object("status", "003");
        }
        List<Object> list = new ArrayList<>();
        for (Object o : page) {
            Item category = (Item) o;
            list.add(object("categoryid", category.id, "categoryname", category.name,
                    "image", base + "/images/category/" + category.id + ".png", "author", category.author,
                    "frames", frames(category.children, base)));
        }
        return object("status", "000", "items", list);
    }

    static Object preview(Map<String, String> params, String base) {
        if (params.containsKey("frameid")) {
            Item frame = items.get("frame" + params.get("frameid"));
            if (frame == null) {
                return object("status", "003");
            }
            return object("status", "000", "itemid", frame.id, "title", frame.name, "desc", frame.description,
                    "author", frame.author, "price", frame.price, "bought", "0", "unlockedWithAds", frame.ads,
                    "file", base + "/images/frame/" + frame.id + ".png",
                    "preview_image", base + "/images/framethumb/" + frame.id + ".png");
        }
        if (params.containsKey("framecat")) {
            return object("status", items.containsKey("category" + params.get("framecat")) ? "000" : "003");
        }
        if (params.containsKey("stcat")) {
            Item pack = items.get("pack" + params.get("stcat"));
            if (pack == null) {
                return object("status", "003");
            }
            List<Object> stickers = new ArrayList<>();
            for (Item sticker : pack.children) {
                stickers.add(object("itemid", sticker.id, "title", sticker.name,
                        "file", base + "/images/sticker/" + sticker.id + ".png"));
            }
            return object("status", "000", "itemid", pack.id, "title", pack.name, "desc", pack.description,
                    "price", pack.price, "unlockedWithAds", pack.ads, "image", base + "/images/pack/" + pack.id + ".png",
                    "preview_image", base + "/images/pack/" + pack.id + ".png", "item", stickers);
        }
        return object("status", "002");
    }

    static Object search(Map<String, String> params, String base) {
        String keyword = params.getOrDefault("keyword", "").trim().toLowerCase(Locale.ROOT);
        if (keyword.isEmpty()) {
            return object("status", "002", "items", object("frames", List.of(), "stamp", List.of()));
        }
        List<Object> sections = new ArrayList<>();
        for (Item category : categories) {
            List<Item> found = new ArrayList<>();
            for (Item frame : category.children) {
                if (matches(category, keyword) || matches(frame, keyword)) {
                    found.add(frame);
                }
            }
            if (!found.isEmpty()) {
                sections.add(object("categoryname", category.name, "categoryid", Integer.parseInt(category.id),
                        "frames", frames(found, base)));
            }
        }
        List<Object> stamps = new ArrayList<>();
        for (Item pack : packs) {
            boolean found = matches(pack, keyword);
            for (Item sticker : pack.children) {
                found |= matches(sticker, keyword);
            }
            if (found) {
                stamps.add(object("stcatid", pack.id, "stcatname", pack.name,
                        "stcatthumb", base + "/images/pack/" + pack.id + ".png", "price", pack.price));
            }
        }
        return object("status", "000", "items", object("frames", page(sections, params, 15), "stamp", page(stamps, params, 15)));
    }

    static Object buy(Map<String, String> params) {
        String key = params.containsKey("frameid") ? "frame" + params.get("frameid")
                : params.containsKey("stcat") ? "pack" + params.get("stcat") : null;
        if (key == null) {
            return object("status", "002");
        }
        return object("status", items.containsKey(key) ? "012" : "003");
    }

    static boolean matches(Item item, String keyword) {
        return item.name.toLowerCase(Locale.ROOT).contains(keyword);
    }

    static List<Object> frames(List<Item> frames, String base) {
        List<Object> list = new ArrayList<>();
        for (Item frame : frames) {
            list.add(object("frameid", frame.id, "framename", frame.name,
                    "framethumb", base + "/images/framethumb/" + frame.id + ".png", "price", frame.price,
                    "bought", "0", "desc", frame.description, "framefile", base + "/images/frame/" + frame.id + ".png"));
        }
        return list;
    }

    /** The entries from skip on, at most row of them. */
    static List<Object> page(List<?> list, Map<String, String> params, int defaultRow) {
        int skip = Integer.parseInt(params.getOrDefault("skip", "0"));
        int row = Integer.parseInt(params.getOrDefault("row", String.valueOf(defaultRow)));
        return new ArrayList<>(list.subList(Math.min(skip, list.size()), Math.min(skip + row, list.size())));
    }

    /**
     * A placeholder PNG for "kind/id.png": a frame overlay is a coloured border around a transparent middle
     * (a frame thumbnail the same, small), a sticker a disc, a category or pack a filled square.
     */
    static byte[] image(String name) throws IOException {
        String[] parts = name.replace(".png", "").split("/");
        String kind = parts[0];
        String id = parts.length > 1 ? parts[1] : "";
        Item item = items.get((kind.startsWith("frame") ? "frame" : kind) + id);
        if (parts.length != 2 || item == null) {
            return null;
        }
        Color[] palette = {new Color(0xC62828), new Color(0x1565C0), new Color(0x2E7D32), new Color(0xEF6C00), new Color(0x6A1B9A)};
        int size = kind.equals("frame") ? 600 : 120;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(palette[Math.abs(id.hashCode()) % palette.length]);
        if (kind.startsWith("frame")) {
            int border = size / 10;
            g.fillRect(0, 0, size, border);
            g.fillRect(0, size - border, size, border);
            g.fillRect(0, 0, border, size);
            g.fillRect(size - border, 0, border, size);
        } else if (kind.equals("sticker")) {
            g.fillOval(0, 0, size, size);
        } else {
            g.fillRect(0, 0, size, size);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static Map<String, String> parseForm(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, Object> object(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static String json(Object value) {
        if (value instanceof Map) {
            StringJoiner joiner = new StringJoiner(",", "{", "}");
            ((Map<?, ?>) value).forEach((k, v) -> joiner.add(json(k) + ":" + json(v)));
            return joiner.toString();
        }
        if (value instanceof List) {
            StringJoiner joiner = new StringJoiner(",", "[", "]");
            ((List<?>) value).forEach(v -> joiner.add(json(v)));
            return joiner.toString();
        }
        if (value instanceof Number) {
            return value.toString();
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : String.valueOf(value).toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}
