/*
 * Checks what each CLICK_EVENT action does when its word is clicked. openAndClick writes a
 * one-page book whose {word} carries the given action, opens it with /guide and then types the
 * last callback command printed.
 */
package me.gardavel.virtualbooks;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClickActionsTest {

    @TempDir
    Path server;

    /** Opens a book whose word {word} has this CLICK_EVENT, clicks the word and returns all that was printed. */
    private String openAndClick(String... clickEvent) throws Exception {
        List<String> lines = new ArrayList<>(Arrays.asList("command: guide", "pages: {'1': ['Press {word}']}", "word:", "  TEXT: here", "  CLICK_EVENT:"));
        // Each given line is indented under CLICK_EVENT:, so "SEND_MSG_TO_PLAYER: x" becomes a key
        // of that section.
        for (String line : clickEvent) lines.add("    " + line);
        StandIn.book(server, "guide.yml", lines.toArray(new String[0]));
        return StandIn.run(server, "", "/guide", StandIn.CLICK);
    }

    @Test
    void sendsTheMessageToThePlayer() throws Exception {
        String out = openAndClick("SEND_MSG_TO_PLAYER: '&aHello'");
        assertTrue(out.endsWith("\n[chat] §aHello\n"), out);
    }

    @Test
    void runsTheCommandAsTheConsole() throws Exception {
        String out = openAndClick("RUN_COMMAND_AS_CONSOLE: say hi");
        // The value goes to the console unchanged; the printed slash comes from the dispatch in
        // the test server.
        assertTrue(out.endsWith("\n[CONSOLE] /say hi\n"), out);
    }

    @Test
    void suggestsTheCommandOnlyWithMessageHoverAndCommand() throws Exception {
        String out = openAndClick("SUGGEST_COMMAND: {MESSAGE: '&eSpawn', HOVER_TEXT: Fill it in, COMMAND: /spawn}");
        assertTrue(out.endsWith("\n[chat] {\"clickEvent\":{\"action\":\"suggest_command\",\"value\":\"/spawn\"},"
                + "\"hoverEvent\":{\"action\":\"show_text\",\"value\":[{\"text\":\"Fill it in\"}]},\"text\":\"§eSpawn\"}\n"), out);
        out = openAndClick("SUGGEST_COMMAND: {MESSAGE: '&eSpawn', HOVER_TEXT: Fill it in}");
        // Without COMMAND, the click ends in the unknown-command reply instead of a suggestion.
        assertTrue(out.endsWith("\n" + StandIn.UNKNOWN), out);
    }

    @Test
    void opensTheNamedBookOrWarnsWhenItIsMissing() throws Exception {
        StandIn.book(server, "extra.yml", "command: extra", "Title: Extra", "Author: Me", "pages: {'1': [More]}");
        // The file name matches regardless of case, so Extra.YML finds extra.yml.
        String out = openAndClick("OPEN_BOOK: Extra.YML");
        assertTrue(out.contains("\n[book shown] title: , author: Me, name: Extra, lore: null\n  page 1: {\"extra\":[{\"text\":\"\"},{\"text\":\"More\\n\"}],\"text\":\"\"}\n"), out);

        out = openAndClick("OPEN_BOOK: gone.yml");
        // The warning is the first line printed, so it appears while /guide builds the book, not
        // on the click. The word then shows as plain "here" text, and the click ends as unknown.
        assertTrue(out.startsWith("[WARNING] Book gone.yml was not found! Please recheck!\n"), out);
        assertTrue(out.contains("{\"text\":\"here\"}") && out.endsWith("\n" + StandIn.UNKNOWN), out);
    }
}
