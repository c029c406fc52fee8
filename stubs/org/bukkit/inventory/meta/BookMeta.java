// Stand-in for the Spigot server API: a written book's title, author, name, lore and pages.
package org.bukkit.inventory.meta;

import java.util.List;

import net.md_5.bungee.api.chat.BaseComponent;

public interface BookMeta {
    void setTitle(String title);

    void setAuthor(String author);

    void setDisplayName(String name);

    void setLore(List<String> lore);

    Spigot spigot();

    interface Spigot {
        void addPage(BaseComponent[]... pages);
    }
}
