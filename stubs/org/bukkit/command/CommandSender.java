// Stand-in for the Bukkit API's CommandSender: only the members that the plugin calls.
package org.bukkit.command;

import org.bukkit.Server;

public interface CommandSender {
    String getName();
    void sendMessage(String message);
    boolean isOp();
    Server getServer();
}
