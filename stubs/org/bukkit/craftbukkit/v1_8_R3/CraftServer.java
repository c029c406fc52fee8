// Stand-in for the Spigot server (CraftBukkit; its one package, v1_8_R3, serves every version it reports).
// main loads the plug-in named in plugin.yml and enables it, then reads one player's commands from standard
// input and prints what the player gets. Options: --version=1.8.8-R0.1-SNAPSHOT (default 1.16.5-R0.1-SNAPSHOT),
// --permissions=a,b for the player, and --placeholderapi to put a stand-in PlaceholderAPI plug-in on the server.
package org.bukkit.craftbukkit.v1_8_R3;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class CraftServer {
    private final PluginManager pluginManager = new PluginManager();
    private final CommandSender console = () -> "CONSOLE";
    private final String version;

    private CraftServer(String version) {
        this.version = version;
    }

    public String getBukkitVersion() {
        return version;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public static void main(String[] args) throws Exception {
        String version = "1.16.5-R0.1-SNAPSHOT";
        Set<String> permissions = new HashSet<>();
        boolean placeholderApi = false;
        for (String arg : args) {
            if (arg.startsWith("--version=")) version = arg.substring("--version=".length());
            else if (arg.startsWith("--permissions=")) permissions.addAll(Arrays.asList(arg.substring("--permissions=".length()).split(",")));
            else if (arg.equals("--placeholderapi")) placeholderApi = true;
        }
        CraftServer server = new CraftServer(version);
        Bukkit.setServer(server);
        File plugins = new File(System.getProperty("user.dir"), "plugins");
        // The real PlaceholderAPI is a loaded plug-in; this entry only makes
        // getPlugin("PlaceholderAPI") return non-null.
        if (placeholderApi) server.pluginManager.plugins.put("PlaceholderAPI", () -> new File(plugins, "PlaceholderAPI"));

        Map<String, Object> description = new Yaml().load(CraftServer.class.getResourceAsStream("/plugin.yml"));
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(new File(plugins, name));
        server.pluginManager.plugins.put(name, plugin);
        plugin.onEnable();

        Player player = new Player("Steve", permissions);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, line);
            server.pluginManager.callEvent(event);
            // Spigot hands an uncancelled command to its command map, but this stub has none, so
            // every command that no listener cancels gets the unknown reply.
            if (!event.isCancelled()) player.sendMessage("Unknown command. Type \"/help\" for help.");
        }
    }
}
