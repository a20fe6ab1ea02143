// Stand-in for the Paper API: plugin-message channels (nothing is ever sent in the stand-in).
package org.bukkit.plugin.messaging;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;

public class Messenger {
    private final Set<String> outgoing = ConcurrentHashMap.newKeySet();

    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        if (channel == null || !channel.matches("[a-z0-9._-]+:[a-z0-9/._-]+")) {
            throw new IllegalArgumentException("Invalid channel name " + channel);
        }
        outgoing.add(plugin.getName() + " " + channel);
    }
}
