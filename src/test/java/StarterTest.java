/*
 * These tests run Starter in a separate JVM, the way a user starts it, against a download server
 * process that serves files over HTTPS through the child's proxy settings. One server is started
 * on a free port for the whole class and polled until it accepts connections. Each test gets a
 * fresh temp directory, which run uses as both tmpdir and working directory and into which it
 * captures the child's output. Results are checked through kurs.log, which Main writes, so tests
 * poll for that file.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs Starter in its own JVM, as a user does, against the stand-in host of stubs/. */
class StarterTest {

    /**
     * Holds the expected bytes: each jar that Starter downloads must match the file of the same
     * name here.
     */
    static final Path SERVED = Path.of("target/webstart");
    /**
     * Each child JVM trusts this store, so its HTTPS connections to the local server pass
     * certificate checks.
     */
    static final Path TRUST_STORE = Path.of("target/download-host.p12");
    static Process server;
    static int port;

    @TempDir
    Path tmp;
    /**
     * Overwritten by each call to run, so these fields hold only the latest child's stdout and
     * stderr.
     */
    String out;
    String err;

    @BeforeAll
    static void startServer() throws Exception {
        port = freePort();
        server = new ProcessBuilder("stubs/download-server", "" + port).inheritIO().start();
        // Connects every 100 ms and returns on the first success; after the attempt with i = 601
        // fails, about a minute in, the exception is rethrown.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("localhost", port)) {
                return;
            } catch (IOException e) {
                if (i > 600) throw e;
                Thread.sleep(100);
            }
        }
    }

    @AfterAll
    static void stopServer() {
        server.destroy();
    }

    static int freePort() throws IOException {
        // Port 0 makes the OS choose a free port, and the socket is closed again so that another
        // process can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Runs a class in a new JVM with tmp as tmpdir and working dir; later options override earlier ones. */
    int run(List<String> options, String mainClass, String... args) throws Exception {
        // The HTTPS proxy points at the local server, so every HTTPS request the child makes is
        // tunnelled there.
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-Djava.awt.headless=true", "-Djava.io.tmpdir=" + tmp, "-Dhttps.proxyHost=localhost",
                "-Dhttps.proxyPort=" + port, "-Djavax.net.ssl.trustStore=" + TRUST_STORE.toAbsolutePath(),
                "-Djavax.net.ssl.trustStorePassword=changeit"));
        cmd.addAll(options);
        // test-classes is on the class path so that NullPaddedStart can be run as a main class.
        cmd.addAll(List.of("-cp", new File("target/classes").getAbsolutePath() + File.pathSeparator
                + new File("target/test-classes").getAbsolutePath(), mainClass));
        cmd.addAll(List.of(args));
        // The output goes to files rather than pipes, so the child cannot block on a full pipe
        // while waitFor is waiting.
        Process p = new ProcessBuilder(cmd).directory(tmp.toFile())
                .redirectOutput(tmp.resolve("out").toFile()).redirectError(tmp.resolve("err").toFile()).start();
        int code = p.waitFor();
        out = Files.readString(tmp.resolve("out"));
        err = Files.readString(tmp.resolve("err"));
        return code;
    }

    int start(String... args) throws Exception {
        return run(List.of(), "Starter", args);
    }

    /** The line the stand-in Main writes; Starter exits before Main runs, so it is polled for. */
    String kursLog(Path dir) throws Exception {
        Path log = dir.resolve("kurs.log");
        // Tries up to 300 times at 100 ms intervals, about 30 seconds. A line is returned only
        // once it ends in a newline, so a half-written file is not read.
        for (int i = 0; i < 300; i++) {
            if (Files.exists(log)) {
                String line = Files.readString(log);
                if (line.endsWith("\n")) return line;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no kurs.log in " + dir + "\n" + out + err);
    }

    @Test
    void defaultStartDownloadsAllJarsAndStartsMain() throws Exception {
        assertEquals(0, start(), err);
        assertTrue(Files.exists(tmp.resolve("md5.txt")));
        String log = kursLog(tmp);
        assertTrue(log.startsWith("args=[derby, derby-kurs.xml] "), log);
        // 16 is the length of "java.class.path=". For example,
        // "java.class.path=/t/kurs.jar:/t/a.jar\n" yields ["/t/kurs.jar", "/t/a.jar"].
        String[] classPath = log.substring(log.indexOf("java.class.path=") + 16).trim().split(":");
        assertEquals(50, classPath.length);
        assertEquals(tmp.resolve("kurs.jar").toString(), classPath[0]);
        for (String jar : classPath) {
            Path file = Path.of(jar);
            assertEquals(tmp, file.getParent());
            assertArrayEquals(Files.readAllBytes(SERVED.resolve(file.getFileName())), Files.readAllBytes(file));
        }
    }

    @Test
    void unchangedJarsAreCachedAndAlteredOnesDownloadedAgain() throws Exception {
        assertEquals(0, start());
        // Changing kurs.jar makes its MD5 differ from md5.txt, so the second start fetches it
        // again, while the unchanged activation.jar is reported as "cashed".
        Files.writeString(tmp.resolve("kurs.jar"), "altered");
        assertEquals(0, start());
        assertTrue(out.contains("cashed " + tmp.resolve("activation.jar")), out);
        assertTrue(out.contains("download " + tmp.resolve("kurs.jar")), out);
        assertArrayEquals(Files.readAllBytes(SERVED.resolve("kurs.jar")), Files.readAllBytes(tmp.resolve("kurs.jar")));
    }

    @Test
    void folderAsThirdOfFourArgumentsBecomesWorkingDir() throws Exception {
        Path work = tmp.resolve("work/data");
        // kurs.log appears in the folder given as the third argument, and Main receives "kurs" in
        // that position.
        assertEquals(0, start("derby", "derby-kurs.xml", work.toString(), "x"));
        assertTrue(kursLog(work).startsWith("args=[derby, derby-kurs.xml, kurs, x] "));
    }

    @Test
    void settingsGivenToStarterReachMain() throws Exception {
        assertEquals(0, run(List.of("-Djavaws.msi.dbport=1528", "-Djavaws.kursweb.remote=remote-host",
                "-Dhttp.proxyHost=proxy-host", "-Dhttp.proxyPort=3128"), "Starter"));
        String log = kursLog(tmp);
        assertTrue(log.contains(" javaws.msi.dbport=1528 javaws.kursweb.remote=remote-host "
                + "http.proxyHost=proxy-host http.proxyPort=3128 "), log);
    }

    @Test
    void failuresEndInStackTraceAndNonZeroExit() throws Exception {
        // Nothing listens on a port that was just freed, so the download fails.
        assertNotEquals(0, run(List.of("-Dhttps.proxyPort=" + freePort()), "Starter"));
        assertTrue(err.contains("Probleme beim Download"), err);
        // The wait gives a wrongly started Main time to write kurs.log before its absence is
        // checked.
        Thread.sleep(2000);
        assertFalse(Files.exists(tmp.resolve("kurs.log")));

        // Because "file" is a regular file, file/sub cannot become a working directory, so the
        // start fails.
        Files.writeString(tmp.resolve("file"), "");
        assertNotEquals(0, start("derby", "derby-kurs.xml", tmp.resolve("file/sub").toString(), "x"));
        assertTrue(err.contains("Probleme beim Start der Applikation"), err);
    }

    @Test
    void runCutsArgumentsBeforeTheFirstNull() throws Exception {
        assertEquals(0, run(List.of(), "StarterTest$NullPaddedStart"), err);
        assertTrue(kursLog(tmp).startsWith("args=[derby, derby-kurs.xml] "));
    }

    /** A caller of Starter.run that pads its arguments with null. */
    static class NullPaddedStart {
        public static void main(String[] args) {
            Starter.run(new String[]{"derby", "derby-kurs.xml", null, null});
        }
    }
}
