// Stand-in for the Minecraft server (NMS): a chat component that ChatSerializer.a makes from JSON.
package net.minecraft.server.v1_8_R3;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.chat.ComponentSerializer;

public class IChatBaseComponent {
    private final BaseComponent[] components;

    private IChatBaseComponent(BaseComponent[] components) {
        this.components = components;
    }

    /** The component as JSON. */
    @Override
    public String toString() {
        return ComponentSerializer.toString(components);
    }

    public static class ChatSerializer {
        public static IChatBaseComponent a(String json) {
            return new IChatBaseComponent(ComponentSerializer.parse(json));
        }
    }
}
