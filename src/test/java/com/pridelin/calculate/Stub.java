/*
 * Writes an update XML and the given APK into a new temporary folder, starts StubServer on it in a
 * separate Java process, waits until its port accepts connections, and only then sets the JVM-wide
 * HTTP proxy properties to that port. feedback reads back what the server stored, and close stops
 * the process without resetting the proxy properties.
 */
package com.pridelin.calculate;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Runs stubs/StubServer.java on a folder of its own and points the app's HTTP at it as proxy.
 */
public class Stub implements AutoCloseable {
    public final Path dir;
    private final Process process;
    private static int started;

    public Stub(String version, byte[] apk) throws Exception {
        this(version, apk, false);
    }

    /** Serves an update XML naming the given version, forced or not, and its APK. */
    public Stub(String version, byte[] apk, boolean force) throws Exception {
        dir = Files.createTempDirectory("stub");
        Files.write(dir.resolve("calculate.xml"), ("<update><version name=\"" + version
                + "\" url=\"http://update.example/app.apk\" force=\"" + force + "\"/></update>").getBytes("UTF-8"));
        Files.write(dir.resolve("app.apk"), apk);
        // The pid keeps parallel JVMs apart, and the counter alternates between two ports. For
        // example, pid 12345 gives 20000 + 2345*2 = 24690 for the first Stub, 24691 for the second
        // and 24690 again for the third.
        int port = 20000 + (int) (ProcessHandle.current().pid() % 10000) * 2 + (started++ % 2);
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StubServer.java",
                String.valueOf(port), dir.toString()).redirectOutput(new File("target/stub-test.log")).start();
        // Connection attempts are retried every 50 ms, and the last failure is rethrown once i
        // passes 600, about 30 seconds.
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                if (i > 600) throw e;
                Thread.sleep(50);
            }
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** The feedback bodies the server stored. */
    public String feedback() throws Exception {
        StringBuilder sb = new StringBuilder();
        File[] files = dir.resolve("feedback").toFile().listFiles();
        // listFiles gives null when no feedback was ever posted, which yields an empty string;
        // file order is not guaranteed.
        if (files != null) for (File f : files) sb.append(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        return sb.toString();
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        process.waitFor();
    }
}
