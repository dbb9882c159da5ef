/*
 * STAND-IN, not part of the plug-in: the three stores the plug-in's updater asks, answering the
 * way Modrinth (/modrinth/v2/project/<slug>/version), Hangar (/hangar/api/v1/projects/<slug>/versions)
 * and Spigot (/spigot/legacy/update.php?resource=<id>) do, each with the version given by
 * -Dupdate.version (default 9.9.9). Modrinth's and Hangar's answers link /update/download.jar, a
 * small jar holding one text file. Registered by LocalServices.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

/** Stand-in update stores. */
final class UpdateStores
{
    private UpdateStores() {}

    static void register(HttpServer server)
    {
        String version = System.getProperty("update.version", "9.9.9");
        // Any slug gets the same single release, and filters such as loaders or game_versions are
        // ignored; Modrinth applies those filters and answers 404 for an unknown project.
        server.createContext("/modrinth/v2/project/", exchange -> {
            System.out.println("[services] " + exchange.getRequestURI());
            String jar = host(exchange) + "/update/download.jar";
            LocalServices.reply(exchange, 200, "[{\"version_number\":\"" + version + "\",\"version_type\":\"release\","
                    + "\"files\":[{\"url\":\"" + jar + "\",\"filename\":\"stand-in.jar\",\"primary\":true}]}]");
        });
        server.createContext("/hangar/api/v1/projects/", exchange -> {
            System.out.println("[services] " + exchange.getRequestURI());
            String jar = host(exchange) + "/update/download.jar";
            LocalServices.reply(exchange, 200, "{\"pagination\":{\"limit\":1,\"offset\":0,\"count\":1},"
                    + "\"result\":[{\"name\":\"" + version + "\",\"downloads\":{\"PAPER\":{\"downloadUrl\":\""
                    + jar + "\",\"externalUrl\":null}}}]}");
        });
        // The resource id is ignored, so every id gets the same version string, whereas Spigot
        // answers with that resource's own latest version.
        server.createContext("/spigot/legacy/update.php", exchange -> send(exchange, "text/plain",
                version.getBytes(StandardCharsets.UTF_8)));
        server.createContext("/update/download.jar", exchange -> send(exchange, "application/java-archive",
                jar(version)));
        System.out.println("[services] update stores answer version " + version);
    }

    private static String host(HttpExchange exchange)
    {
        return "http://" + exchange.getRequestHeaders().getFirst("Host");
    }

    private static byte[] jar(String version) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes))
        {
            jar.putNextEntry(new ZipEntry("stand-in-update.txt"));
            jar.write(("stand-in update " + version + "\n").getBytes(StandardCharsets.UTF_8));
            jar.closeEntry();
        }
        return bytes.toByteArray();
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException
    {
        System.out.println("[services] " + exchange.getRequestURI());
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }
}
