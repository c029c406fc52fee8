/*
 * Both runCodeOnClick overloads attach a RUN_COMMAND click built by register, which stores the
 * code in a static map shared by every instance. Main registers one instance as a listener, and
 * its onPreprocess looks the id back up when the player sends that command.
 */
package me.gardavel.virtualbooks.command.CallbackHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

/**
 * Runs plug-in code when a player clicks a component: the click sends a command that carries a
 * fresh id, and the listener runs the code kept under that id.
 */
public class ClickEventCallback implements Listener {
    private static final String COMMAND = "/virtualbooks:callback ";
    private static final Map<String, Consumer<Player>> callbacks = new HashMap<>();

    public static void runCodeOnClick(ComponentBuilder builder, Consumer<Player> code) {
        builder.event(new ClickEvent(ClickEvent.Action.RUN_COMMAND, register(code)));
    }

    public static void runCodeOnClick(TextComponent component, Consumer<Player> code) {
        component.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, register(code)));
    }

    private static String register(Consumer<Player> code) {
        String id = UUID.randomUUID().toString();
        callbacks.put(id, code);
        return COMMAND + id;
    }

    @EventHandler
    public void onPreprocess(PlayerCommandPreprocessEvent e) {
        // The match is case-sensitive and needs the trailing space, so a bare
        // "/virtualbooks:callback" passes through untouched.
        if (!e.getMessage().startsWith(COMMAND)) return;
        // Everything after the prefix is the key, so "/virtualbooks:callback <id> extra" looks up
        // "<id> extra" and finds nothing.
        Consumer<Player> code = callbacks.get(e.getMessage().substring(COMMAND.length()));
        // An unknown id leaves the event uncancelled, so the server answers it like any other
        // command. A known one is cancelled after its code runs.
        if (code != null) {
            code.accept(e.getPlayer());
            e.setCancelled(true);
        }
    }
}
