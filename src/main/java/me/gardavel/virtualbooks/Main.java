/*
 * Enables the plug-in by writing the default config, loading the book files into FileManager and
 * registering one of two command listeners, chosen by the server's minor version, plus the
 * click-callback listener. checkPAPI and getBookUtil are queried by other code at run time.
 */
package me.gardavel.virtualbooks;

import me.gardavel.virtualbooks.BookManager.BookUtil;
import me.gardavel.virtualbooks.command.CallbackHandler.ClickEventCallback;
import me.gardavel.virtualbooks.command.CommandHandler;
import me.gardavel.virtualbooks.command.CommandHandlerReflect;
import me.gardavel.virtualbooks.files.FileManager;

import org.bukkit.Bukkit;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin {
    private final BookUtil bookUtil = new BookUtil();

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // This runs before any listener is registered, so the books are loaded by the time a
        // command can arrive.
        FileManager.loadBooks(getDataFolder());
        PluginManager pluginManager = Bukkit.getServer().getPluginManager();
        // Before 1.12 BookMeta has no spigot().addPage, so the pages go in through CraftBukkit and NMS.
        // The version reads like "1.8.8-R0.1-SNAPSHOT".
        if (Integer.parseInt(Bukkit.getBukkitVersion().split("[.-]")[1]) < 12) {
            // Splitting "1.8.8-R0.1-SNAPSHOT" on dots and dashes gives 8 at index 1, so it lands
            // here; "1.16.5-R0.1-SNAPSHOT" gives 16 and takes the other branch.
            pluginManager.registerEvents(new CommandHandlerReflect(this), this);
        } else {
            pluginManager.registerEvents(new CommandHandler(this), this);
        }
        pluginManager.registerEvents(new ClickEventCallback(), this);
    }

    public boolean checkPAPI() {
        return Bukkit.getServer().getPluginManager().getPlugin("PlaceholderAPI") != null;
    }

    public BookUtil getBookUtil() {
        return bookUtil;
    }
}
