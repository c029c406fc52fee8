// Stand-in for the Spigot server API: the player's inventory.
package org.bukkit.inventory;

public interface PlayerInventory {
    void addItem(ItemStack... items);
}
