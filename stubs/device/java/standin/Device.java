/*
 * Stand-in for the device's surroundings, shared by the tests and Start: starts the stand-in
 * server (stubs/server) as its own process when nothing answers on 127.0.0.1:443, and writes its
 * settings. The app reaches it through the hosts file and trust store named in the pom's argLine.
 */
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

public final class Device {

    /** The server's folder: settings.properties, drive/ and uploads/. */
    public static final File DATA = new File("target/standin").getAbsoluteFile();

    private Device() {
    }

    public static synchronized void startServer() throws Exception {
        if (listening()) {
            return;
        }
        DATA.mkdirs();
        String java = System.getProperty("java.home") + "/bin/java";
        String source = System.getProperty("standin.server.dir", "stubs/server") + "/StandInServer.java";
        final Process server = new ProcessBuilder(java, source, DATA.getPath())
                .redirectErrorStream(true).redirectOutput(new File(DATA, "server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 300 && !listening(); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Replaces the server's settings, which it reads on every request: key, value, key, value… */
    public static void settings(String... keysAndValues) throws IOException {
        Properties settings = new Properties();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            settings.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        DATA.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(DATA, "settings.properties"))) {
            settings.store(out, null);
        }
    }
}
