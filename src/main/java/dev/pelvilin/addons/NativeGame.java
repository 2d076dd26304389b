package dev.pelvilin.addons;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Game on the server's API: the only class that casts the plugin's Objects. It holds no state. */
public class NativeGame implements Game {
    public long now() { return System.currentTimeMillis(); }
    public String name(Object sender) { return ((CommandSender) sender).getName(); }
    public String position(Object player) { return format(((Player) player).getLocation()); }
    public String spawn(Object player) { return format(((Player) player).getWorld().getSpawnLocation()); }
    public void reply(Object sender, String message) { ((CommandSender) sender).sendMessage(message); }
    public void tell(Object player, String message) { reply(player, message); }
    public boolean isOp(Object sender) { return ((CommandSender) sender).isOp(); }
    public boolean isPlayer(Object sender) { return sender instanceof Player; }

    public void teleport(Object player, String position) {
        String[] p = parse(position); World world = ((Player) player).getServer().getWorld(p[0]);
        if (world == null) throw new IllegalArgumentException("Unknown world: " + p[0]);
        ((Player) player).teleport(new Location(world, Double.parseDouble(p[1]), Double.parseDouble(p[2]), Double.parseDouble(p[3]), Float.parseFloat(p[4]), Float.parseFloat(p[5])));
    }

    public Object target(Object sender, String name) {
        Player player = ((CommandSender) sender).getServer().getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException("No such player online: " + name);
        return player;
    }

    // A player who quit, or joined again since, is no longer the object online under the name.
    public boolean connected(Object sender, Object player) { return ((CommandSender) sender).getServer().getPlayerExact(name(player)) == player; }

    private static String format(Location l) {
        return l.getWorld().getName() + "," + l.getX() + "," + l.getY() + "," + l.getZ() + "," + l.getYaw() + "," + l.getPitch();
    }

    /** Checks a position: a world name, then five numbers. Anything else is an IllegalArgumentException. */
    public static String[] parse(String position) {
        String[] p = position.split(",", -1);
        if (p.length != 6 || p[0].isEmpty()) throw new IllegalArgumentException("Invalid position: " + position);
        for (int i = 1; i < 6; i++) Double.parseDouble(p[i]);
        return p;
    }
}
