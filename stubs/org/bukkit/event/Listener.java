// Stand-in for the Spigot server API: a class with @EventHandler methods.
package org.bukkit.event;

public interface Listener {
}
