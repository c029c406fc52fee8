package me.gardavel.virtualbooks.BookManager;

import org.bukkit.ChatColor;

public class ColorManager {
    /** Turns & colour codes, such as "&6", into the § codes that the game shows. */
    public static String colorize(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
