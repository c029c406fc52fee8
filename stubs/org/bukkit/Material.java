// Stand-in for the Spigot server API: the one item type the plug-in makes.
package org.bukkit;

public enum Material {
    WRITTEN_BOOK
}
