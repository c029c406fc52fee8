// Stand-in for the Spigot server (CraftBukkit): a written book's meta, whose page list is the public field pages.
package org.bukkit.craftbukkit.v1_8_R3.inventory;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.chat.ComponentSerializer;
import net.minecraft.server.v1_8_R3.IChatBaseComponent;

import org.bukkit.inventory.meta.BookMeta;

public class CraftMetaBook implements BookMeta {
    public List<IChatBaseComponent> pages = new ArrayList<>();
    private String title;
    private String author;
    private String displayName;
    private List<String> lore;

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void setAuthor(String author) {
        this.author = author;
    }

    @Override
    public void setDisplayName(String name) {
        displayName = name;
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore;
    }

    @Override
    public Spigot spigot() {
        return newPages -> {
            for (BaseComponent[] page : newPages) pages.add(IChatBaseComponent.ChatSerializer.a(ComponentSerializer.toString(page)));
        };
    }

    /** What the stand-in server prints of the book: title, author, display name, lore, then each page's JSON. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("title: " + title + ", author: " + author + ", name: " + displayName + ", lore: " + lore);
        for (int i = 0; i < pages.size(); i++) text.append("\n  page ").append(i + 1).append(": ").append(pages.get(i));
        return text.toString();
    }
}
