/* Stand-in for a Bukkit server, written for SKCrates: the runnable console. */
package stubserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * {@code java -jar server.jar PLUGIN.jar...}: starts the server in the current folder, loads and
 * enables the plugins, then runs each line of standard input until {@code stop} or its end.
 */
public final class Console {

    private Console() {
    }

    public static void main(String[] args) throws IOException {
        StubServer server = StubServer.start(new File("."));
        server.echo(true);
        for (String jar : args) {
            try {
                server.load(new File(jar));
            } catch (RuntimeException e) {
                server.getLogger().severe("Could not load '" + jar + "': " + e);
            }
        }
        server.enableAll();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            if (line.trim().equalsIgnoreCase("stop")) break;
            server.run(line);
        }
        server.stop();
        System.exit(0);
    }
}
