package it.velderex.separatedphotoeditingapp;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Starts the stand-in shop server (stubs/server/ShopServer.java) once per test JVM on free ports, and points the
 * app's hosts at it (the "&lt;scheme&gt;.&lt;host&gt;" settings VolleyRestClientUtils reads). The server writes its
 * certificate to the trust store that surefire names in javax.net.ssl.trustStore, and ends with this JVM.
 * Surefire runs it as a listener, so that the certificate is there before any TLS context of the JVM (the
 * first one caches the trust store) is made.
 */
public final class ShopServerProcess extends RunListener {

    @Override
    public void testRunStarted(Description description) throws Exception {
        start();
    }

    private static File dir() {
        return new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile();
    }

    /** The server's log: one line a request, e.g. "POST https /api-v75/shop_buy_item.php {frameid=102}". */
    public static String requests() throws Exception {
        return new String(Files.readAllBytes(new File(dir(), "requests.log").toPath()), StandardCharsets.UTF_8);
    }

    public static synchronized void start() throws Exception {
        if (System.getProperty("http.api.snapstudio.example") != null) {
            return;
        }
        File dir = dir();
        dir.mkdirs();
        File out = new File(dir, "server.out");
        out.delete();
        new File(dir, "requests.log").delete();
        String http = String.valueOf(freePort()), https = String.valueOf(freePort());
        final Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/server/ShopServer.java", "--http", http, "--https", https, "--keys", dir.getPath(),
                "--data", "stubs/server/catalogue.txt", "--log", new File(dir, "requests.log").getPath(),
                "--parent", String.valueOf(ProcessHandle.current().pid()))
                .redirectErrorStream(true).redirectOutput(out).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        long end = System.currentTimeMillis() + 60000;
        while (!(out.exists() && new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).contains("ShopServer:"))) {
            if (!server.isAlive() || System.currentTimeMillis() > end) {
                throw new IllegalStateException("The shop server did not start: " + new String(Files.readAllBytes(out.toPath())));
            }
            Thread.sleep(100);
        }
        System.setProperty("http.api.snapstudio.example", "localhost:" + http);
        System.setProperty("http.jobs.snapstudio.example", "localhost:" + http);
        System.setProperty("https.api.snapstudio.example", "localhost:" + https);
    }

    /** Runs the action while the host setting (a system property) points at a closed port, as if the network dropped. */
    static void whileDown(String host, Runnable action) throws Exception {
        String served = System.getProperty(host);
        System.setProperty(host, "localhost:" + freePort());
        try {
            action.run();
        } finally {
            System.setProperty(host, served);
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
