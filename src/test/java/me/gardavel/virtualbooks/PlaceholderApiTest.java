/*
 * Checks that %player_name% in a book's title and pages and in No_Permission_Msg is filled with
 * the player's name only when the PlaceholderAPI plug-in is present.
 */
package me.gardavel.virtualbooks;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlaceholderApiTest {
    @TempDir
    Path server;

    @Test
    void placeholdersAreFilledOnlyWhenPlaceholderApiIsOnTheServer() throws Exception {
        StandIn.book(server, "guide.yml", "command: guide", "Title: '%player_name%'", "Author: Me", "pages: {'1': ['Hi %player_name%']}");
        StandIn.book(server, "secret.yml", "command: secret", "permission: books.secret", "pages: {'1': [Hi]}");
        // Written before the first run, so saveDefaultConfig keeps this file rather than the
        // default.
        Files.write(server.resolve("plugins/VirtualBooks/config.yml"), Collections.singletonList("No_Permission_Msg: 'No, %player_name%'"));

        String out = StandIn.run(server, "--placeholderapi", "/guide", "/secret");
        // Steve is the test server's one player; the Title lands in the display name, hence "name:
        // Steve".
        assertTrue(out.contains("name: Steve,") && out.contains("Hi Steve\\n") && out.endsWith("\n[chat] No, Steve\n"), out);
        out = StandIn.run(server, "", "/guide", "/secret");
        assertTrue(out.contains("name: %player_name%,") && out.contains("Hi %player_name%\\n") && out.endsWith("\n[chat] No, %player_name%\n"), out);
    }
}
