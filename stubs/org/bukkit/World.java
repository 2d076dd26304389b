// Stand-in for the Bukkit API's World: only the members that the plugin calls.
package org.bukkit;

public interface World {
    String getName();
    Location getSpawnLocation();
}
