// Stand-in for the Spigot server API: who runs a command.
package org.bukkit.command;

public interface CommandSender {
    String getName();
}
