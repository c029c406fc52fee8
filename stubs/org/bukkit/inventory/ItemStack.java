// Stand-in for the Spigot server API: an item; the plug-in makes written books only.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_8_R3.inventory.CraftMetaBook;
import org.bukkit.inventory.meta.BookMeta;

public class ItemStack {
    private BookMeta meta = new CraftMetaBook();

    public ItemStack(Material type) {
    }

    public BookMeta getItemMeta() {
        return meta;
    }

    public void setItemMeta(BookMeta meta) {
        this.meta = meta;
    }

    @Override
    public String toString() {
        return meta.toString();
    }
}
