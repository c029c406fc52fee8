// Stand-in for the Spigot server API: the static door to the one stand-in server.
package org.bukkit;

import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.craftbukkit.v1_8_R3.CraftServer;

public final class Bukkit {
    private static final Logger logger = Logger.getLogger("Minecraft");
    private static CraftServer server;

    static {
        // The stand-in prints log records where it prints all else.
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                System.out.println("[" + record.getLevel() + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    private Bukkit() {
    }

    public static CraftServer getServer() {
        return server;
    }

    public static void setServer(CraftServer server) {
        Bukkit.server = server;
    }

    public static String getBukkitVersion() {
        return server.getBukkitVersion();
    }

    public static Logger getLogger() {
        return logger;
    }

    /** The stand-in has no commands of its own: it prints the command that the sender runs. */
    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        System.out.println("[" + sender.getName() + "] /" + commandLine);
        return true;
    }
}
