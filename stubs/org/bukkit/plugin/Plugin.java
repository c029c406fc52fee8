// Stand-in for the Spigot server API: a plug-in on the server.
package org.bukkit.plugin;

import java.io.File;

public interface Plugin {
    File getDataFolder();
}
