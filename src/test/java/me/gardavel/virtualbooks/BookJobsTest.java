/*
 * Drives the whole plug-in end to end. Each test writes book YAML into a temporary server folder
 * with StandIn.book, starts the server with StandIn.run, types the player's commands and checks
 * the printed chat, book and inventory lines. Every run is a fresh server start, so books written
 * between runs are picked up by the next one, and each test gets its own empty folder.
 */
package me.gardavel.virtualbooks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BookJobsTest {
    /**
     * This is the reply to a player who lacks a book's permission under the default config.
     */
    private static final String NO_PERMISSION = "[chat] §cYou do not have permission to read this book.\n";

    @TempDir
    Path server;

    @Test
    void enablingWritesConfigMakesBooksFolderAndLoadsOnlyYmlBooks() throws Exception {
        // A first run with no books and no commands only enables the plug-in, which writes
        // config.yml and makes the Books folder.
        StandIn.run(server, "");
        assertTrue(Files.isDirectory(server.resolve("plugins/VirtualBooks/Books")));
        assertTrue(new String(Files.readAllBytes(server.resolve("plugins/VirtualBooks/config.yml")), "UTF-8").contains("No_Permission_Msg:"));

        StandIn.book(server, "guide.yml", "command: guide", "pages: {'1': [Hi]}");
        StandIn.book(server, "rules.yml", "command: rules", "pages: {'1': [Hi]}");
        StandIn.book(server, "notes.txt", "command: notes", "pages: {'1': [Hi]}");
        String out = StandIn.run(server, "", "/guide", "/rules", "/notes");
        // Two "[book shown]" markers split the output into three parts, so length minus one gives
        // 2.
        assertEquals(2, out.split("\\[book shown]").length - 1, out);
        // notes.txt is not loaded, so /notes falls through to the server's unknown-command reply
        // as the last line.
        assertTrue(out.endsWith(StandIn.UNKNOWN), out);
    }

    @Test
    void commandOpensColouredBookWithPagesInFileOrder() throws Exception {
        StandIn.book(server, "guide.yml", "command: guide", "Title: '&6Guide'", "Author: '&aGard'", "lore: ['&7Read me']",
                "pages:", "  '2': [Second, '&cline']", "  '1': [First]");
        // Pages follow file order, not their keys: '2' is listed first, so it becomes page 1.
        // Title goes into the display name while the title stays empty. Lines are joined with \n,
        // and /GUIDE shows that case is ignored.
        assertEquals("[book shown] title: , author: §aGard, name: §6Guide, lore: [§7Read me]\n"
                + "  page 1: {\"extra\":[{\"text\":\"\"},{\"text\":\"Second\\n§cline\\n\"}],\"text\":\"\"}\n"
                + "  page 2: {\"extra\":[{\"text\":\"\"},{\"text\":\"First\\n\"}],\"text\":\"\"}\n", StandIn.run(server, "", "/GUIDE"));
    }

    @Test
    void physicalBookGoesIntoTheInventory() throws Exception {
        StandIn.book(server, "guide.yml", "command: guide", "physical: true", "pages: {'1': [Hi]}");
        // physical: true puts the book in the inventory instead of showing it. With no Title,
        // Author or lore, the name is empty and the lore is null.
        assertTrue(StandIn.run(server, "", "/guide").startsWith("[inventory] title: , author: , name: , lore: null\n  page 1:"));
    }

    @Test
    void eachAliasOpensTheBookEvenAPhysicalOne() throws Exception {
        StandIn.book(server, "guide.yml", "command: guide", "command_aliases: [manual, rules]", "physical: true", "pages: {'1': [Hi]}");
        // Aliases match regardless of case and ignore physical, so both show the book and nothing
        // reaches the inventory.
        String out = StandIn.run(server, "", "/manual", "/RULES");
        assertEquals(2, out.split("\\[book shown]").length - 1, out);
        assertTrue(!out.contains("[inventory]"), out);
    }

    @Test
    void permissionGuardsCommandAndAliasesAndExtraWordsDoNotMatch() throws Exception {
        StandIn.book(server, "guide.yml", "command: guide", "command_aliases: [manual]", "permission: books.guide", "pages: {'1': [Hi]}");
        // Without the permission, both the command and its alias get only the refusal.
        assertEquals(NO_PERMISSION + NO_PERMISSION, StandIn.run(server, "", "/guide", "/manual"));
        // The player gets books.guide. "/guide 2" carries an extra word, matches no book and ends
        // as the unknown-command reply.
        String out = StandIn.run(server, "--permissions=books.guide", "/guide", "/manual", "/guide 2");
        assertEquals(2, out.split("\\[book shown]").length - 1, out);
        assertTrue(out.endsWith("\n" + StandIn.UNKNOWN), out);
    }

    @Test
    void wordsInBracesBecomeHoverAndClickComponents() throws Exception {
        // {shop}, {back} and {site} name top-level sections that turn the word into a component.
        // {plain} and {my name} have none and stay as written.
        StandIn.book(server, "guide.yml", "command: guide",
                "pages:", "  '1': ['{shop} to the shop']", "  '2': ['Turn {back}, see {site}, keep {plain} or {my name}']",
                "shop: {TEXT: '&bShop', HOVER_TEXT: Warps you, CLICK_EVENT: {RUN_COMMAND: /warp shop}}",
                "back: {TEXT: back, CLICK_EVENT: {CHANGE_PAGE: '1'}}",
                "site: {TEXT: site, CLICK_EVENT: {OPEN_URL: 'https://example.org'}}");
        String out = StandIn.run(server, "", "/guide");
        // Each page opens with an empty text part. Here the text before {shop} is empty too, then
        // the component carries the coloured TEXT, the hover and the click.
        assertTrue(out.contains("  page 1: {\"extra\":[{\"text\":\"\"},{\"text\":\"\"},{\"clickEvent\":{\"action\":\"run_command\",\"value\":\"/warp shop\"},"
                + "\"hoverEvent\":{\"action\":\"show_text\",\"value\":[{\"text\":\"Warps you\"}]},\"text\":\"§bShop\"},{\"text\":\" to the shop\\n\"}],\"text\":\"\"}\n"), out);
        // CHANGE_PAGE and OPEN_URL become the matching client actions with the value as written.
        assertTrue(out.contains("  page 2: {\"extra\":[{\"text\":\"\"},{\"text\":\"Turn \"},{\"clickEvent\":{\"action\":\"change_page\",\"value\":\"1\"},\"text\":\"back\"},"
                + "{\"text\":\", see \"},{\"clickEvent\":{\"action\":\"open_url\",\"value\":\"https://example.org\"},\"text\":\"site\"},"
                + "{\"text\":\", keep {plain} or {my name}\\n\"}],\"text\":\"\"}\n"), out);
    }
}
