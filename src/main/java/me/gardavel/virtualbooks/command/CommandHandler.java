/*
 * Turns book definitions from FileManager.Books into written-book items and serves them through
 * player commands. onPreprocess catches a command message, finds the book whose command or alias
 * matches, checks the book's permission, and then either opens the book on screen or puts it in
 * the player's inventory. Both paths build the item the same way: title, author and lore go
 * through format, and getPages builds each page from its text lines. getPages swaps {name} markers
 * for clickable, hoverable components that getJson builds from the book's own sections, and
 * complexReplace splices them into the page text. The constructor sets the static plugin
 * reference, so it must run before any static method is used.
 */
package me.gardavel.virtualbooks.command;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import me.clip.placeholderapi.PlaceholderAPI;
import me.gardavel.virtualbooks.BookManager.ColorManager;
import me.gardavel.virtualbooks.Main;
import me.gardavel.virtualbooks.command.CallbackHandler.ClickEventCallback;
import me.gardavel.virtualbooks.files.FileManager;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;

public class CommandHandler implements Listener {
    /**
     * Shared by all the static helpers, which read checkPAPI, the config and the book util through
     * it; it stays null until a CommandHandler is constructed.
     */
    private static Main plugin;

    public CommandHandler(Main plugin) {
        CommandHandler.plugin = plugin;
    }

    @EventHandler
    public void onPreprocess(PlayerCommandPreprocessEvent e) {
        String cmd = e.getMessage();
        // Only the leading slash is stripped, so "/guide" and "guide" both compare as "guide"
        // against each book's command.
        if (cmd.startsWith("/")) cmd = cmd.substring(1);
        for (FileConfiguration book : FileManager.Books) {
            if (cmd.equalsIgnoreCase(book.getString("command"))) {
                String command = book.getString("command");
                // The full raw message must equal "/" plus the command, ignoring case, so a
                // command typed with arguments ("/guide 2") or without its slash opens nothing.
                if (e.getMessage().equalsIgnoreCase("/" + command)) {
                    if (book.getString("permission") != null) {
                        // A player is refused only when the book sets a permission and the player
                        // lacks it. The message comes from No_Permission_Msg and gets
                        // PlaceholderAPI placeholders only when checkPAPI reports it available.
                        if (book.getString("permission") == null || !e.getPlayer().hasPermission(book.getString("permission"))) {
                            if (plugin.checkPAPI()) {
                                e.getPlayer().sendMessage(ColorManager.colorize(PlaceholderAPI.setPlaceholders(e.getPlayer(), plugin.getConfig().getString("No_Permission_Msg"))));
                            } else e.getPlayer().sendMessage(ColorManager.colorize(plugin.getConfig().getString("No_Permission_Msg")));
                            // Cancelling stops the server from handling the text as a normal
                            // command, so no unknown-command reply follows.
                            e.setCancelled(true);
                            return;
                        }
                    }
                    // A book with physical set to true is given as an item; when the key is
                    // missing or false, the book is opened on screen instead.
                    if (book.getBoolean("physical")) {
                        giveBook(e.getPlayer(), book);
                        e.setCancelled(true);
                        return;
                    } else if (!book.contains("physical") || !book.getBoolean("physical")) {
                        openBook(e.getPlayer(), book);
                        e.setCancelled(true);
                        return;
                    }
                }
            }
            // Aliases are checked for every book, even one whose main command did not match, so
            // one book may answer to several commands.
            if (book.getStringList("command_aliases") != null) {
                List<String> aliases = book.getStringList("command_aliases");
                for (String alias : aliases) {
                    if (alias.equalsIgnoreCase(cmd)) {
                        if (e.getMessage().equalsIgnoreCase("/" + alias)) {
                            if (book.getString("permission") != null) {
                                if (book.getString("permission") == null || !e.getPlayer().hasPermission(book.getString("permission"))) {
                                    if (plugin.checkPAPI()) {
                                        e.getPlayer().sendMessage(ColorManager.colorize(PlaceholderAPI.setPlaceholders(e.getPlayer(), plugin.getConfig().getString("No_Permission_Msg"))));
                                    } else
                                        e.getPlayer().sendMessage(ColorManager.colorize(plugin.getConfig().getString("No_Permission_Msg")));
                                    e.setCancelled(true);
                                    break;
                                }
                            }
                            // A matched alias always opens the book on screen; the physical
                            // setting is not read on this path.
                            openBook(e.getPlayer(), book);
                            e.setCancelled(true);
                            // break only leaves the alias loop, so the scan goes on to the next
                            // book and could act again if another book claims the same alias.
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the written book in memory and hands it to the plugin's book util to show, so nothing
     * is added to the inventory.
     */
    public static void openBook(Player player, FileConfiguration bookFile) {
        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta bm = (BookMeta) book.getItemMeta();

        // The real title is left empty. Title is shown as the display name instead, and both Title
        // and Author must be strings for either to be used; otherwise display name and author are
        // left blank.
        if (bookFile.isString("Title") && bookFile.isString("Author")) {
            bm.setTitle("");
            bm.setDisplayName(format(player, bookFile.getString("Title")));
            bm.setAuthor(format(player, bookFile.getString("Author")));
        } else {
            bm.setTitle("");
            bm.setDisplayName("");
            bm.setAuthor("");
        }
        if (bookFile.contains("lore")) {
            // format changes the list returned by getStringList in place and colorizes and fills
            // placeholders in each lore line.
            List<String> lore = format(player, bookFile.getStringList("lore"));
            bm.setLore(lore);
        }
        for (BaseComponent[] page : getPages(player, bookFile)) {
            bm.spigot().addPage(page);
        }

        book.setItemMeta(bm);
        plugin.getBookUtil().openBook(book, player);
    }

    /**
     * Builds the same item as openBook but adds it to the inventory. If the inventory is full,
     * addItem returns the book as leftover and the player gets nothing.
     */
    public static void giveBook(Player player, FileConfiguration bookFile) {
        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta bm = (BookMeta) book.getItemMeta();

        if (bookFile.isString("Title") && bookFile.isString("Author")) {
            bm.setTitle("");
            bm.setDisplayName(format(player, bookFile.getString("Title")));
            bm.setAuthor(format(player, bookFile.getString("Author")));
        } else {
            bm.setTitle("");
            bm.setDisplayName("");
            bm.setAuthor("");
        }
        if (bookFile.contains("lore")) {
            List<String> lore = format(player, bookFile.getStringList("lore"));
            bm.setLore(lore);
        }
        for (BaseComponent[] page : getPages(player, bookFile)) {
            bm.spigot().addPage(page);
        }

        book.setItemMeta(bm);
        player.getInventory().addItem(book);
    }

    /**
     * Returns one component array per key under the "pages" section, in the order the keys are
     * stored, and throws if that section is missing.
     */
    public static List<BaseComponent[]> getPages(Player player, FileConfiguration book) {
        ArrayList<String> jsonVariables = new ArrayList<>();
        List<BaseComponent[]> pages = new ArrayList<>();

        for (String page : book.getConfigurationSection("pages").getKeys(false)) {
            // The list of variables is reset for each page, so a marker only counts on the page
            // where it appears.
            jsonVariables.clear();
            List<String> content = book.getStringList("pages." + page);
            String pageText = "";
            // Each line is colorized and the page ends up as the lines joined by "\n", with a
            // trailing newline after the last. With PlaceholderAPI, the text built so far is run
            // through placeholders again on every line.
            for (String line : content) {
                pageText = ColorManager.colorize(pageText);
                if (plugin.checkPAPI()) {
                    line = ColorManager.colorize(line);
                    pageText = PlaceholderAPI.setPlaceholders(player, pageText) + PlaceholderAPI.setPlaceholders(player, line) + "\n";
                } else {
                    line = ColorManager.colorize(line);
                    pageText += line + "\n";
                }
            }

            final ComponentBuilder pageBuilder = new ComponentBuilder("");
            final ArrayList<Object> edits = new ArrayList<>();

            // Collect {variable} names appearing in the page text
            for (String word : pageText.split("\\s|,|\\.|-|\n")) {
                // Words are the pieces left after splitting on whitespace, comma, period, hyphen
                // and newline, so only a marker whose name has none of those characters is found
                // whole.
                try {
                    if (word.indexOf('{') != -1 && word.indexOf('}', word.indexOf('{')) != -1) {
                        // Only the text between the first "{" and the next "}" within the word is
                        // taken; a word without that "}" names nothing.
                        jsonVariables.add(StringUtils.substringBetween(word, "{", "}"));
                    }
                } catch (StringIndexOutOfBoundsException ignored) {
                }
            }
            // A name is used only when the book has both a section of that name and its TEXT key.
            // Each match adds the pair "{name}" then its component, which is the layout
            // complexReplace expects.
            for (String json : jsonVariables) {
                if (checkJson(json, book)) {
                    edits.add("{" + json + "}");
                    edits.add(getJson(player, json, book));
                }
            }
            if (!edits.isEmpty()) {
                complexReplace(pageBuilder, pageText, edits.toArray());
            } else {
                pageBuilder.append(pageText);
            }
            pages.add(pageBuilder.create());
        }
        return pages;
    }

    // edits holds alternating placeholder strings and their BaseComponent[] replacements
    private static void complexReplace(ComponentBuilder builder, String str, Object[] edits) {
        if (edits == null || edits.length == 0) {
            builder.append(str, ComponentBuilder.FormatRetention.NONE);
        } else {
            Map<String, BaseComponent[]> replacements = new HashMap<>();
            String[] vars = new String[edits.length / 2];
            // Pairs are read from the end. For edits ["{a}", A, "{b}", B], i=4 gives vars[0]="{b}"
            // and i=2 gives vars[1]="{a}", while the map holds both. A duplicate placeholder only
            // repeats an entry.
            for (int i = edits.length, j = 0; i > 0; j++, i -= 2) {
                String variable = String.valueOf(edits[i - 2]);
                vars[j] = variable;
                BaseComponent[] replacement = (BaseComponent[]) edits[i - 1];
                replacements.put(variable, replacement);
            }

            int last = 0;
            int index;
            // indexOfAny returns the earliest position where any placeholder starts. The
            // placeholder is then cut out of str, so the text after it begins at index, which
            // becomes the new last.
            while ((index = StringUtils.indexOfAny(str, vars)) != -1) {
                String start = str.substring(index);
                BaseComponent[] replacement = null;

                for (String variable : vars) {
                    if (start.startsWith(variable)) {
                        replacement = replacements.get(variable);
                        builder.append(str.substring(last, index), ComponentBuilder.FormatRetention.NONE);
                        // Trace for "x {a} y": index 2 appends "x ", str becomes "x  y", A is
                        // appended, last becomes 2, and no match is left; the line after the loop
                        // then appends " y".
                        str = str.substring(0, index) + str.substring(index + variable.length());
                        break;
                    }
                }

                // Throws IllegalArgumentException if the placeholder at index matches none of
                // vars; after a match from indexOfAny it always finds one.
                Validate.isTrue(replacement != null, "Unexpected error. Cannot find reference to replacement of complex component: " + str + " Start: " + start);
                builder.append(replacement, ComponentBuilder.FormatRetention.NONE);
                last = index;
            }

            builder.append(str.substring(last), ComponentBuilder.FormatRetention.NONE);
        }
    }

    /**
     * Colors go first and placeholders second, so colour codes returned by PlaceholderAPI are not
     * colorized here.
     */
    public static String format(Player p, String s) {
        s = ColorManager.colorize(s);
        if (plugin.checkPAPI()) {
            s = PlaceholderAPI.setPlaceholders(p, s);
        }
        return s;
    }

    /**
     * Changes the given list in place and returns that same list rather than a copy.
     */
    public static List<String> format(Player p, List<String> str) {
        for (int i = 0; i < str.size(); i++) {
            str.set(i, ColorManager.colorize(str.get(i)));
            if (plugin.checkPAPI()) {
                str.set(i, PlaceholderAPI.setPlaceholders(p, str.get(i)));
            }
        }
        return str;
    }

    /**
     * True only when both the named path and its TEXT child exist; getPages uses this to decide
     * whether to call getJson.
     */
    public static boolean checkJson(String str, FileConfiguration book) {
        if (book.contains(str) && book.contains(str + ".TEXT")) return true;
        else return false;
    }

    /**
     * Returns null when the TEXT check fails. Otherwise it builds one component from TEXT and adds
     * the optional hover text and click actions found under CLICK_EVENT.
     */
    public static BaseComponent[] getJson(Player p, String s, FileConfiguration bookFile) {
        BaseComponent[] component = null;
        if (bookFile.getString(s) != null && bookFile.getString(s + ".TEXT") != null) {

            String text = bookFile.getString(s + ".TEXT");
            ComponentBuilder json = new ComponentBuilder(format(p, text));

            if (bookFile.getString(s + ".HOVER_TEXT") != null) {
                String hover = bookFile.getString(s + ".HOVER_TEXT");
                json.event(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(format(p, hover)).create()));
            }
            if (bookFile.getString(s + ".CLICK_EVENT") != null) {
                if (bookFile.getString(s + ".CLICK_EVENT.RUN_COMMAND") != null) {
                    String runCommand = bookFile.getString(s + ".CLICK_EVENT.RUN_COMMAND");
                    // ComponentBuilder.event replaces the part's click event, so when several of
                    // RUN_COMMAND, CHANGE_PAGE and OPEN_URL are set, the one set last here is what
                    // remains.
                    json.event(new ClickEvent(ClickEvent.Action.RUN_COMMAND, format(p, runCommand)));
                }
                if (bookFile.getString(s + ".CLICK_EVENT.CHANGE_PAGE") != null) {
                    String changePage = bookFile.getString(s + ".CLICK_EVENT.CHANGE_PAGE");
                    json.event(new ClickEvent(ClickEvent.Action.CHANGE_PAGE, format(p, changePage)));
                }
                if (bookFile.getString(s + ".CLICK_EVENT.OPEN_URL") != null) {
                    String openUrl = bookFile.getString(s + ".CLICK_EVENT.OPEN_URL");
                    json.event(new ClickEvent(ClickEvent.Action.OPEN_URL, format(p, openUrl)));
                }
                if (bookFile.getString(s + ".CLICK_EVENT.SEND_MSG_TO_PLAYER") != null) {
                    String msg = bookFile.getString(s + ".CLICK_EVENT.SEND_MSG_TO_PLAYER");
                    // The message is formatted for the clicking player at click time, not when the
                    // page is built.
                    ClickEventCallback.runCodeOnClick(json, player -> player.sendMessage(format(player, msg)));
                }
                if (bookFile.getString(s + ".CLICK_EVENT.RUN_COMMAND_AS_CONSOLE") != null) {
                    String command = bookFile.getString(s + ".CLICK_EVENT.RUN_COMMAND_AS_CONSOLE");
                    ClickEventCallback.runCodeOnClick(json, player -> Bukkit.dispatchCommand(Bukkit.getServer().getConsoleSender(), format(player, command)));
                }
                // All four keys must be present: MESSAGE is the chat line, COMMAND fills the chat
                // box on click, and HOVER_TEXT shows on hover. The finished line is built once and
                // sent to whoever clicks the book text.
                if ((bookFile.getString(s + ".CLICK_EVENT.SUGGEST_COMMAND") != null) && (bookFile.getString(s + ".CLICK_EVENT.SUGGEST_COMMAND.MESSAGE") != null) && (bookFile.getString(s + ".CLICK_EVENT.SUGGEST_COMMAND.HOVER_TEXT") != null) && (bookFile.getString(s + ".CLICK_EVENT.SUGGEST_COMMAND.COMMAND") != null)) {
                    String suggestMessage = bookFile.getString(s + ".CLICK_EVENT.SUGGEST_COMMAND.MESSAGE");
                    ComponentBuilder suggestJson = new ComponentBuilder(format(p, suggestMessage));
                    String command = bookFile.getString(s + ".CLICK_EVENT.SUGGEST_COMMAND.COMMAND");
                    String hoverText = bookFile.getString(s + ".CLICK_EVENT.SUGGEST_COMMAND.HOVER_TEXT");
                    suggestJson.event(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, format(p, command)));
                    suggestJson.event(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(format(p, hoverText)).create()));
                    BaseComponent[] suggestCommand = suggestJson.create();
                    ClickEventCallback.runCodeOnClick(json, player -> player.spigot().sendMessage(suggestCommand));
                }
                if (bookFile.getString(s + ".CLICK_EVENT.OPEN_BOOK") != null) {
                    // Looks in the Books folder of the plugin registered as "VirtualBooks" for
                    // .yml files.
                    File[] files = new File(Bukkit.getServer().getPluginManager().getPlugin("VirtualBooks").getDataFolder() + File.separator + "Books").listFiles();
                    String bookName = bookFile.getString(s + ".CLICK_EVENT.OPEN_BOOK");
                    boolean fileNotFound = true;
                    for (File file : files) {
                        if (getFileExtension(file).equalsIgnoreCase("yml")) {
                            // The configured name is compared with the whole file name, ignoring
                            // case, so it must include the extension, as in "guide.yml".
                            if (bookName.equalsIgnoreCase(file.getName())) {
                                fileNotFound = false;
                                // A callback is registered for each matching file, and
                                // FileManager.getBook loads the file only when the text is
                                // clicked.
                                ClickEventCallback.runCodeOnClick(json, player -> openBook(p, FileManager.getBook(file)));
                            }
                        }
                    }
                    // A missing target only logs a warning; the component is still created,
                    // without that action.
                    if (fileNotFound)
                        Bukkit.getLogger().log(Level.WARNING, "Book " + bookName + " was not found! Please recheck!");
                }
            }
            component = json.create();
        }
        return component;
    }

    /**
     * Returns the text after the last dot, or "" when there is no dot or the only dot is at the
     * start: "guide.yml" gives "yml" and ".yml" gives "".
     */
    private static String getFileExtension(File file) {
        String fileName = file.getName();
        if (fileName.lastIndexOf(".") != -1 && fileName.lastIndexOf(".") != 0)
            return fileName.substring(fileName.lastIndexOf(".") + 1);
        else return "";
    }
}
