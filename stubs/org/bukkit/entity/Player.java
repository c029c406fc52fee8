// Stand-in for the Spigot server API: the one player, who sees what the plug-in gives on standard output.
package org.bukkit.entity;

import java.util.Set;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.chat.ComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class Player implements CommandSender {
    private final String name;
    private final Set<String> permissions;

    public Player(String name, Set<String> permissions) {
        this.name = name;
        this.permissions = permissions;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Only the given set counts here, whereas Bukkit also weighs operator status, permission
     * defaults and attachments.
     */
    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }

    public void sendMessage(String message) {
        System.out.println("[chat] " + message);
    }

    public void openBook(ItemStack book) {
        System.out.println("[book shown] " + book);
    }

    public PlayerInventory getInventory() {
        return items -> {
            for (ItemStack item : items) System.out.println("[inventory] " + item);
        };
    }

    public Spigot spigot() {
        return components -> System.out.println("[chat] " + ComponentSerializer.toString(components));
    }

    public interface Spigot {
        void sendMessage(BaseComponent... components);
    }
}
