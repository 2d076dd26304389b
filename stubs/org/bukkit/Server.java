// Stand-in for the Bukkit API's Server: only the members that the plugin calls.
package org.bukkit;

import org.bukkit.entity.Player;

public interface Server {
    Player getPlayerExact(String name);
    World getWorld(String name);
}
