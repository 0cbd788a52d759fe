/*
 * Runs the ranking exchange of the records menu against a local HTTP endpoint. It checks how the
 * replies that RankingRequest hands to the menu are shown. jad copies the project's JAD with
 * Ranking-URL pointed at a chosen port, because RankingRequest reads its address from that
 * property. send sends the first hill's record and waits for either the result screen or screen
 * 13, where the connection error shows. The three tests use a stub server process, an in-process
 * server with fixed replies, and a port with nothing listening.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class RankingTest {

    static int freePort() throws Exception {
        // Binding port 0 lets the system pick a free port. The socket closes again on return, so
        // nothing listens there until a server is started on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    // the project's JAD with Ranking-URL pointed at a port on this machine
    static String jad(int port) throws Exception {
        Path jad = Files.createTempFile("skoki3d", ".jad");
        String text = Files.readString(Paths.get("Skoki3D.jad")).replaceAll("Ranking-URL: .*", "Ranking-URL: http://127.0.0.1:" + port + "/ranking");
        Files.writeString(jad, text);
        return jad.toString();
    }

    // Records -> synchronize -> the first hill, waiting for the reply
    static void send(MenuScreen menu) throws Exception {
        Handset.keys(Handset.SELECT);
        assertEquals(11, menu.currentScreen);
        Handset.keys(Handset.SELECT);
        Handset.waitFor(() -> menu.currentScreen == 17 || menu.currentScreen == 13, 10000);
    }

    @Test
    public void sentRecordsGetTheirPlaceAndTheTopListShowsThemInOrder() throws Exception {
        int port = freePort();
        // The stub server runs as a Java source file in a separate JVM, and its output is merged
        // into one stream.
        Process server = new ProcessBuilder("java", "stubs/RankingServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        try {
            // The call blocks until the server prints its first line, so the game does not connect
            // before that.
            new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            MenuScreen menu = Handset.start(true, jad(port)).screen;
            // Distances are in half metres, so 170 is listed as 85 and 191 below as 95.5.
            menu.scores[0] = 170;
            menu.scoreNames[0] = "ab";
            Handset.keys(Handset.SELECT, Handset.DOWN, Handset.DOWN, Handset.SELECT, Handset.DOWN);
            send(menu);
            assertArrayEquals(new String[] {"record sent.", "", "your place:", "1 "}, menu.entries);
            menu.scores[0] = 191;
            menu.scoreNames[0] = "cd";
            Handset.keys(Handset.BACK);
            send(menu);
            // 191 beats 170, so the second record takes place 1 as well.
            assertEquals("1 ", menu.entries[3]);
            // next: the hill's top list, numbered
            Handset.keys(Handset.SELECT);
            Handset.waitFor(() -> menu.currentScreen == 13 && menu.pendingState == 0, 10000);
            assertTrue(menu.isRanking);
            // The top list is ordered best first, and its unused rows read "none".
            assertEquals("cd_______95.5", menu.entries[0]);
            assertEquals("ab_______85", menu.entries[1]);
            assertEquals("none", menu.entries[2]);
        } finally {
            server.destroy();
        }
    }

    @Test
    public void aListReplyThatIsNotOkShowsAConnectionError() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Every reply is sent with status 200. RankingRequest turns only a failed connection
            // or a non-OK status into "ERROR", so the error shown for the list must come from the
            // reply text itself. A request starting with PMAXX gets one fixed reply; any other
            // request gets the other.
            byte[] reply = (new String(exchange.getRequestBody().readAllBytes()).startsWith("PMAXX") ? "INF/0/1" : "GMRR-ERROR").getBytes();
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            MenuScreen menu = Handset.start(true, jad(server.getAddress().getPort())).screen;
            Handset.keys(Handset.SELECT, Handset.DOWN, Handset.DOWN, Handset.SELECT, Handset.DOWN);
            send(menu);
            assertEquals("1 ", menu.entries[3]);
            Handset.keys(Handset.SELECT);
            Handset.waitFor(() -> menu.currentScreen == 13 && menu.pendingState == 0, 10000);
            assertFalse(menu.isRanking);
            assertArrayEquals(new String[] {"connection", "error!"}, menu.entries);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void withNoServerTheMenuShowsAConnectionError() throws Exception {
        // Nothing listens on the port, so the connection fails. RankingRequest then catches the
        // exception and hands the menu "ERROR".
        MenuScreen menu = Handset.start(true, jad(freePort())).screen;
        Handset.keys(Handset.SELECT, Handset.DOWN, Handset.DOWN, Handset.SELECT, Handset.DOWN);
        send(menu);
        assertEquals(13, menu.currentScreen);
        assertArrayEquals(new String[] {"connection", "error!"}, menu.entries);
    }
}
