/*
 * Runs the same kinds of books on a server reporting 1.8.8, so Main picks the reflective handler.
 * Before every test, writeBooks writes a guide with one click word and a physical kit book.
 */
package me.gardavel.virtualbooks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Before 1.12 the books go through CommandHandlerReflect, whose words are components with the text as an extra. */
class OldServerTest {
    /**
     * Split on dots and dashes, this gives minor version 8, which is below 12.
     */
    private static final String OLD = "--version=1.8.8-R0.1-SNAPSHOT";

    @TempDir
    Path server;

    @BeforeEach
    void writeBooks() throws Exception {
        StandIn.book(server, "guide.yml", "command: guide", "Title: '&6Guide'", "Author: Me", "pages: {'1': ['Say {hi} now or {my name}']}",
                "hi: {TEXT: '&ehi', HOVER_TEXT: Greets, CLICK_EVENT: {SEND_MSG_TO_PLAYER: '&aHello'}}");
        StandIn.book(server, "kit.yml", "command: kit", "physical: true", "pages: {'1': [Take me]}");
    }

    @Test
    void bookOpensWithItsPagesAndWordComponents() throws Exception {
        String out = StandIn.run(server, OLD, "/guide");
        // The callback id is random, so only the text on either side of it is checked.
        assertTrue(out.startsWith("[book shown] title: , author: Me, name: §6Guide, lore: null\n  page 1: {\"extra\":[{\"text\":\"Say \"},"
                + "{\"clickEvent\":{\"action\":\"run_command\",\"value\":\"/virtualbooks:callback "), out);
        assertTrue(out.endsWith("\"},\"hoverEvent\":{\"action\":\"show_text\",\"value\":[{\"text\":\"Greets\"}]},"
                + "\"extra\":[{\"text\":\"§ehi\"}],\"text\":\"\"},{\"text\":\" now or {my name}\\n\"}],\"text\":\"\"}\n"), out);
    }

    @Test
    void physicalBookIsGiven() throws Exception {
        // Unlike the newer path, a missing Title leaves the display name null here, and the page
        // has no leading empty text part.
        assertEquals("[inventory] title: , author: , name: null, lore: null\n  page 1: {\"extra\":[{\"text\":\"Take me\\n\"}],\"text\":\"\"}\n",
                StandIn.run(server, OLD, "/kit"));
    }

    @Test
    void clickActionRuns() throws Exception {
        // On this path a click also runs through the callback command.
        assertTrue(StandIn.run(server, OLD, "/guide", StandIn.CLICK).endsWith("\n[chat] §aHello\n"));
    }
}
