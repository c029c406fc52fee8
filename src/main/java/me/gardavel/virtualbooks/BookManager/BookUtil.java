package me.gardavel.virtualbooks.BookManager;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class BookUtil {
    /** Shows the written book on the player's screen without giving it. */
    public void openBook(ItemStack book, Player player) {
        player.openBook(book);
    }
}
