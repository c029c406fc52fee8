/*
 * Turns YAML book definitions from FileManager.Books into written books when a player types a
 * book's command or alias. The book is either opened virtually or given as an item. onPreprocess
 * matches the typed command and checks permission, then openBook or giveBook builds a BookMeta
 * whose internal pages list is filled through reflection with server chat components from
 * getPages. getPages colours each page, fills placeholders when PlaceholderAPI is present, finds
 * {name} markers and asks getJson for a hover/click component per defined marker, which
 * complexReplace splices into the page. All static helpers read the plugin stored by the
 * constructor, so an instance must be built before any of them runs.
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

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;

public class CommandHandlerReflect implements Listener {

	/**
	 * Shared by every static method and set only by the constructor; until then it is null, so the
	 * PAPI checks, config reads and book opener cannot work.
	 */
	private static Main plugin;

	public CommandHandlerReflect(Main plugin) {
		CommandHandlerReflect.plugin = plugin;
	}

	@EventHandler
	public void onPreprocess(final PlayerCommandPreprocessEvent e) {
		String cmd = e.getMessage();
		// Strip the leading slash so cmd can be compared with the bare command names stored in the
		// book files.
		if (cmd.startsWith("/")) {
			cmd = cmd.substring(1);
		}
		for (final FileConfiguration book : FileManager.Books) {
			if (cmd.equalsIgnoreCase(book.getString("command"))) {
				final String command = book.getString("command");
				// Also requires the raw message to carry the slash; together with the check above,
				// any arguments after the command stop the match.
				if (e.getMessage().equalsIgnoreCase("/" + command)) {
					// Only a book that names a permission the player lacks is refused; a book
					// without a permission key is open to everyone. The refusal sends
					// No_Permission_Msg from the main config, with placeholders filled when
					// PlaceholderAPI is present, and cancels the event so the command is not
					// passed on.
					if (book.getString("permission") != null
							&& (book.getString("permission") == null || !e.getPlayer().hasPermission(book.getString("permission")))) {
						if (plugin.checkPAPI()) {
							e.getPlayer().sendMessage(ChatColor.translateAlternateColorCodes('&',
									PlaceholderAPI.setPlaceholders(e.getPlayer(), plugin.getConfig().getString("No_Permission_Msg"))));
							e.setCancelled(true);
							return;
						}
						e.getPlayer().sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("No_Permission_Msg")));
						e.setCancelled(true);
						return;
					}
					// A physical value of true puts a copy in the inventory; a missing or false
					// key falls through to the virtual opener below.
					if (book.getBoolean("physical")) {
						giveBook(e.getPlayer(), book);
						e.setCancelled(true);
						return;
					}
					if (!book.contains("physical") || !book.getBoolean("physical")) {
						openBook(e.getPlayer(), book);
						e.setCancelled(true);
						return;
					}
				}
			}
			// Aliases are checked for every book, even after the primary command failed to match.
			// An alias always opens the book virtually and never gives it, whatever physical says.
			if (book.getStringList("command_aliases") != null) {
				final List<String> aliases = book.getStringList("command_aliases");
				for (final String alias : aliases) {
					if (alias.equalsIgnoreCase(cmd)) {
						if (e.getMessage().equalsIgnoreCase("/" + alias)) {
							if (book.getString("permission") != null
									&& (book.getString("permission") == null || !e.getPlayer().hasPermission(book.getString("permission")))) {
								if (plugin.checkPAPI()) {
									e.getPlayer().sendMessage(ChatColor.translateAlternateColorCodes('&',
											PlaceholderAPI.setPlaceholders(e.getPlayer(), plugin.getConfig().getString("No_Permission_Msg"))));
									e.setCancelled(true);
									// break leaves only the alias loop, so the outer loop still
									// goes on to the remaining books.
									break;
								}
								e.getPlayer().sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("No_Permission_Msg")));
								e.setCancelled(true);
								break;
							} else {
								openBook(e.getPlayer(), book);
								e.setCancelled(true);
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Builds a written book and shows it to the player without adding it to the inventory; any
	 * error is printed and the book is not shown.
	 */
	public static void openBook(Player player, FileConfiguration bookFile) {
		ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
		BookMeta bm = (BookMeta) book.getItemMeta();

		try {
			Class<?> craftMetaBook = getCraftBukkitClass("inventory.CraftMetaBook");
			List<Object> pages;
			try {
				// The private pages field of the CraftBukkit meta is read reflectively so the
				// ready-made server components from getPages can be added directly instead of
				// plain strings; if the field cannot be read the method stops.
				pages = (List<Object>) craftMetaBook.getDeclaredField("pages").get(bm);
			} catch (ReflectiveOperationException ex) {
				ex.printStackTrace();
				return;
			}

			// Both Title and Author must be strings to be used. Title becomes the item display
			// name after colour and placeholder formatting, while the book title itself stays
			// empty.
			if (bookFile.isString("Title") && bookFile.isString("Author")) {
				bm.setTitle("");
				bm.setDisplayName(format(player, bookFile.getString("Title")));
				bm.setAuthor(format(player, bookFile.getString("Author")));
			} else {
				bm.setTitle("");
				bm.setAuthor("");
			}

			if (bookFile.contains("lore")) {
				List<String> lore = format(player, bookFile.getStringList("lore"));
				bm.setLore(lore);
			}

			// Pages are appended to the live list held by bm, so setItemMeta must come after this
			// loop to store them on the item.
			for (final Object page : getPages(player, bookFile)) {
				pages.add(page);
			}

			book.setItemMeta(bm);
			plugin.getBookUtil().openBook(book, player);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Same construction as openBook, but the finished book is added to the player's inventory
	 * instead of being opened.
	 */
	public static void giveBook(Player player, FileConfiguration bookFile) {
		ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
		BookMeta bm = (BookMeta) book.getItemMeta();

		try {
			Class<?> craftMetaBook = getCraftBukkitClass("inventory.CraftMetaBook");
			List<Object> pages;
			try {
				pages = (List<Object>) craftMetaBook.getDeclaredField("pages").get(bm);
			} catch (ReflectiveOperationException ex) {
				ex.printStackTrace();
				return;
			}
			book.setItemMeta(bm);

			if (bookFile.isString("Title") && bookFile.isString("Author")) {
				bm.setTitle("");
				bm.setDisplayName(format(player, bookFile.getString("Title")));
				bm.setAuthor(format(player, bookFile.getString("Author")));
			} else {
				bm.setTitle("");
				bm.setAuthor("");
			}

			if (bookFile.contains("lore")) {
				List<String> lore = format(player, bookFile.getStringList("lore"));
				bm.setLore(lore);
			}
			for (final Object page : getPages(player, bookFile)) {
				pages.add(page);
			}

			book.setItemMeta(bm);
			player.getInventory().addItem(book);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Produces one server chat component per key under the pages section, in the section's key
	 * order; a missing section or any reflective failure is rethrown as a RuntimeException.
	 */
	public static List<Object> getPages(Player player, FileConfiguration book) {

		final List<Object> pages = new ArrayList<Object>();
		try {
			ArrayList<String> jsonVariables = new ArrayList<String>();
			for (final String page : book.getConfigurationSection("pages").getKeys(false)) {
				// Markers are collected per page, so a marker found on one page never adds an edit
				// to the next.
				jsonVariables.clear();
				final List<String> content = book.getStringList("pages." + page);
				String pageText = "";
				// Each line is colour-translated, placeholder-filled when PlaceholderAPI is
				// loaded, and ended with a newline, so lines "&aHi" and "There" give
				// "§aHi\nThere\n".
				for (String line : content) {
					pageText = ChatColor.translateAlternateColorCodes('&', pageText);
					if (plugin.checkPAPI()) {
						line = ChatColor.translateAlternateColorCodes('&', line);
						pageText = PlaceholderAPI.setPlaceholders(player, pageText) + PlaceholderAPI.setPlaceholders(player, line) + "\n";
					} else {
						line = ChatColor.translateAlternateColorCodes('&', line);
						pageText += line + "\n";
					}
				}

				final TextComponent component = new TextComponent("");
				final ArrayList<Object> edits = new ArrayList<Object>();

				// Splitting on whitespace, commas, dots, hyphens and newlines finds a marker like
				// {shop}, but a name containing any of those characters is cut apart and never
				// collected.
				for (final String word : pageText.split("\\s|,|\\.|-|\n")) {
					try {
						if (word.indexOf('{') != -1 && word.indexOf('}', word.indexOf('{')) != -1) {
							jsonVariables.add(StringUtils.substringBetween(word, "{", "}"));
						}
					} catch (StringIndexOutOfBoundsException e) {

					}
				}

				// Only markers that checkJson accepts become edits, stored as flat pairs: the
				// literal "{name}" followed by its component.
				for (final String json : jsonVariables) {
					if (checkJson(json, book)) {
						edits.add("{" + json + "}");
						edits.add(getJson(player, json, book));
					}
				}
				if (!edits.isEmpty()) {
					complexReplace(component, pageText, edits.toArray());
				} else {
					component.addExtra(pageText);
				}
				final Class<?> chatSerializer = getNMSClass("IChatBaseComponent$ChatSerializer");
				// The Bungee component is serialised to JSON and parsed back by the server's
				// ChatSerializer method a, yielding the object type that the CraftMetaBook pages
				// list holds.
				final Object nmsPage = chatSerializer.getDeclaredMethod("a", String.class).invoke(null, ComponentSerializer.toString(component));
				pages.add(nmsPage);
			}
			return pages;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Appends str to builder with every occurrence of each edit key replaced by its paired
	 * component; edits must alternate a key and a TextComponent, or the cast fails.
	 */
	private static void complexReplace(final TextComponent builder, String str, final Object[] edits) {
		if (edits == null || edits.length == 0) {
			// Nothing to replace, add the whole String
			builder.addExtra(str);
			return;
		}
		// Store edit reference <String> to edit Object <Object>
		final Map<String, TextComponent> replacements = new HashMap<>();
		String[] vars = new String[edits.length / 2];
		// Walks the pairs from the end, so vars lists keys in reverse order: edits ["{a}", A,
		// "{b}", B] give vars ["{b}", "{a}"].
		for (int i = edits.length, j = 0; i > 0; i -= 2, j++) {
			String variable = String.valueOf(edits[i - 2]);
			vars[j] = variable;
			TextComponent replacement = (TextComponent) edits[i - 1];
			replacements.put(variable, replacement);
		}
		int last = 0;
		int index;
		// Each pass finds the earliest remaining key, adds the text before it, removes the key
		// from str and adds the component. Text before index is left unchanged, so last = index
		// keeps the next slice correct: "Hi {a}!" adds "Hi ", then A, then "!".
		while ((index = StringUtils.indexOfAny(str, vars)) != -1) {
			String start = str.substring(index);

			TextComponent replacement = null;
			for (String variable : vars) {
				if (start.startsWith(variable)) {
					replacement = replacements.get(variable);
					builder.addExtra(str.substring(last, index));
					str = str.substring(0, index) + str.substring(index + variable.length());
					break;
				}
			}
			Validate.isTrue(replacement != null, "Unexpected error. Cannot find reference to replacement of complex component: " + str + " Start: " + start);

			builder.addExtra(replacement);
			last = index;
		}
		// Add remaining String
		builder.addExtra(str.substring(last));
	}

	/**
	 * Colours through ColorManager first, then fills placeholders only when PlaceholderAPI is
	 * available.
	 */
	public static String format(Player p, String s) {
		s = ColorManager.colorize(s);

		if (plugin.checkPAPI()) {
			s = PlaceholderAPI.setPlaceholders(p, s);
		}
		return s;
	}

	/**
	 * Formats the list in place and returns that same list, so the caller's list is changed.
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
	 * A marker is usable only when the book file has that key with a TEXT entry under it, for
	 * example shop.TEXT for {shop}.
	 */
	public static boolean checkJson(final String str, final FileConfiguration book) {
		if (book.contains(str)) {
			if (book.contains(str + ".TEXT")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds the component that replaces a marker. TEXT gives its visible text, HOVER_TEXT adds a
	 * hover, and the subkeys of CLICK_EVENT add actions; without TEXT the component stays empty.
	 */
	public static TextComponent getJson(final Player p, final String s, final FileConfiguration bookFile) {
		TextComponent component = new TextComponent("");
		if (bookFile.getString(s) != null) {
			if (bookFile.getString(s + ".TEXT") != null) {
				String text = bookFile.getString(s + ".TEXT");
				component.addExtra(format(p, text));

				if (bookFile.getString(s + ".HOVER_TEXT") != null) {
					String hover = bookFile.getString(s + ".HOVER_TEXT");
					component.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(format(p, hover)).create()));
				}
				// setClickEvent replaces any earlier click event, so when RUN_COMMAND, CHANGE_PAGE
				// and OPEN_URL are all set, OPEN_URL is the one kept.
				if (bookFile.getString(s + ".CLICK_EVENT") != null) {
					if (bookFile.getString(s + ".CLICK_EVENT.RUN_COMMAND") != null) {
						String runCommand = bookFile.getString(s + ".CLICK_EVENT.RUN_COMMAND");
						component.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, format(p, runCommand)));
					}
					if (bookFile.getString(s + ".CLICK_EVENT.CHANGE_PAGE") != null) {
						String changePage = bookFile.getString(s + ".CLICK_EVENT.CHANGE_PAGE");
						component.setClickEvent(new ClickEvent(ClickEvent.Action.CHANGE_PAGE, format(p, changePage)));
					}
					if (bookFile.getString(s + ".CLICK_EVENT.OPEN_URL") != null) {
						String openUrl = bookFile.getString(s + ".CLICK_EVENT.OPEN_URL");
						component.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, format(p, openUrl)));
					}
					if (bookFile.getString(s + ".CLICK_EVENT.SEND_MSG_TO_PLAYER") != null) {
						String msg = bookFile.getString(s + ".CLICK_EVENT.SEND_MSG_TO_PLAYER");
						// The callback bodies run later, on click, and format their text for the
						// clicking player at that moment.
						ClickEventCallback.runCodeOnClick(component, (player) -> {
							player.sendMessage(format(player, msg));
						});
					}
					if (bookFile.getString(s + ".CLICK_EVENT.RUN_COMMAND_AS_CONSOLE") != null) {
						String command = bookFile.getString(s + ".CLICK_EVENT.RUN_COMMAND_AS_CONSOLE");
						ClickEventCallback.runCodeOnClick(component, (player) -> {
							Bukkit.dispatchCommand(Bukkit.getServer().getConsoleSender(), format(player, command));
						});
					}
					if (bookFile.getString(s + ".CLICK_EVENT.SUGGEST_COMMAND") != null) {
						// SUGGEST_COMMAND needs MESSAGE, HOVER_TEXT and COMMAND all set; a click
						// then sends the player a chat line whose own click suggests COMMAND.
						if (bookFile.getString(s + ".CLICK_EVENT.SUGGEST_COMMAND.MESSAGE") != null && bookFile.getString(s + ".CLICK_EVENT.SUGGEST_COMMAND.HOVER_TEXT") != null
								&& bookFile.getString(s + ".CLICK_EVENT.SUGGEST_COMMAND.COMMAND") != null) {
							final TextComponent suggestJson = new TextComponent("");
							String suggestMessage = bookFile.getString(s + ".CLICK_EVENT.SUGGEST_COMMAND.MESSAGE");
							suggestJson.addExtra(format(p, suggestMessage));
							String command = bookFile.getString(s + ".CLICK_EVENT.SUGGEST_COMMAND.COMMAND");
							String hoverText = bookFile.getString(s + ".CLICK_EVENT.SUGGEST_COMMAND.HOVER_TEXT");
							suggestJson.setClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, format(p, command)));
							suggestJson.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(format(p, hoverText)).create()));

							ClickEventCallback.runCodeOnClick(component, (player) -> {
								player.spigot().sendMessage(suggestJson);
							});
						}
					}

					if (bookFile.getString(s + ".CLICK_EVENT.OPEN_BOOK") != null) {
						// Searches the Books folder in the plugin's data directory. OPEN_BOOK must
						// give the full file name including .yml, compared without case, such as
						// guide.yml.
						final File[] files = new File(Bukkit.getServer().getPluginManager().getPlugin("VirtualBooks").getDataFolder() + File.separator + "Books").listFiles();
						final String bookName = bookFile.getString(s + ".CLICK_EVENT.OPEN_BOOK");
						boolean fileNotFound = true;
						for (final File file : files) {
							if (getFileExtension(file).equalsIgnoreCase("yml")) {
								if (bookName.equalsIgnoreCase(file.getName())) {
									fileNotFound = false;
									ClickEventCallback.runCodeOnClick(component, (player) -> {
										openBook(p, FileManager.getBook(file));
									});
								}
							}
						}
						// A book that is not found only logs a warning; the component keeps its
						// text and any other actions.
						if (fileNotFound) {
							Bukkit.getLogger().log(Level.WARNING, "Book " + bookName + " was not found! Please recheck!");
						}
					}
				}
			}
		}
		return component;
	}

	/**
	 * Returns null when the class is absent; in getPages that null raises an exception inside its
	 * try, which becomes a RuntimeException.
	 */
	private static Class<?> getNMSClass(String name) {
		try {
			return Class.forName("net.minecraft.server." + getVersion() + "." + name);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static Class<?> getCraftBukkitClass(String name) {
		try {
			return Class.forName("org.bukkit.craftbukkit." + getVersion() + "." + name);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Takes the fourth dot-separated part of the CraftBukkit server class's package name, the
	 * version segment used to build both reflective class names.
	 */
	private static String getVersion() {
		String name = Bukkit.getServer().getClass().getPackage().getName();
		return name.split("\\.")[3];
	}

	/**
	 * Returns the text after the last dot, or an empty string when there is no dot or the only dot
	 * is the first character: "a.yml" gives "yml", ".yml" gives "".
	 */
	private static String getFileExtension(final File file) {
		final String fileName = file.getName();
		if (fileName.lastIndexOf(".") != -1 && fileName.lastIndexOf(".") != 0) {
			return fileName.substring(fileName.lastIndexOf(".") + 1);
		} else {
			return "";
		}
	}

}
