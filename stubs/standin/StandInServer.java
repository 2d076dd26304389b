// Stand-in for a Minecraft server: it loads the plugin that plugin.yml names, as a server does, and
// turns typed lines into players joining, moving and running commands. No game runs here.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Runs the plugin against typed console lines: main builds the class that plugin.yml names as
 * main, gives it the folder plugins/<name>, enables it, then feeds each non-blank stdin line to
 * run and prints and clears the collected messages. Players and operators are keyed by lower-cased
 * name, joins start at the fixed spawn 0,64,0, and worlds other than world appear when a move
 * names them. A line that throws is reported as not understood, and end of input calls onDisable.
 */
public final class StandInServer implements Server {
    /** Every message sent to a player or to the console, as "[name] text", until read. */
    public final List<String> said = new ArrayList<String>();
    private final JavaPlugin plugin;
    private final Set<String> commands;
    private final Map<String, World> worlds = new HashMap<String, World>();
    private final Map<String, Player> online = new HashMap<String, Player>();
    private final Set<String> ops = new HashSet<String>();
    private final CommandSender console = new Sender("CONSOLE");

    @SuppressWarnings("unchecked")
    public StandInServer(JavaPlugin plugin) {
        this.plugin = plugin; commands = ((Map<String, Object>) yml().get("commands")).keySet(); world("world");
    }

    private static Map<String, Object> yml() { return new Yaml().load(StandInServer.class.getResourceAsStream("/plugin.yml")); }

    public Player getPlayerExact(String name) { return online.get(name.toLowerCase(Locale.ROOT)); }
    public World getWorld(String name) { return worlds.get(name); }

    private World world(String name) {
        World world = worlds.get(name);
        if (world == null) worlds.put(name, world = new World() {
            public String getName() { return name; }
            public Location getSpawnLocation() { return new Location(this, 0, 64, 0, 0, 0); }
        });
        return world;
    }

    /** One typed line: join NAME, quit NAME, op NAME, move NAME WORLD X Y Z, or NAME|console /command args. */
    public void run(String line) {
        String[] w = line.trim().split("\\s+"); String key = w[1].toLowerCase(Locale.ROOT);
        if (w[0].equals("join")) online.put(key, new Human(w[1], worlds.get("world").getSpawnLocation()));
        else if (w[0].equals("quit")) online.remove(key);
        else if (w[0].equals("op")) ops.add(key);
        else if (w[0].equals("move")) getPlayerExact(w[1]).teleport(new Location(world(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]), Double.parseDouble(w[5]), 0, 0));
        else {
            CommandSender sender = w[0].equals("console") ? console : getPlayerExact(w[0]); String label = w[1].substring(1);
            if (!w[1].startsWith("/")) throw new IllegalArgumentException();
            // A server hands a plugin only the commands that its plugin.yml declares.
            if (!commands.contains(label)) sender.sendMessage("Unknown command.");
            else plugin.onCommand(sender, new Command(label) {}, label, Arrays.copyOfRange(w, 2, w.length));
        }
    }

    private class Sender implements CommandSender {
        final String name;
        Sender(String name) { this.name = name; }
        public String getName() { return name; }
        public void sendMessage(String message) { said.add("[" + name + "] " + message); }
        // The console is an operator, as on a real server.
        public boolean isOp() { return this == console || ops.contains(name.toLowerCase(Locale.ROOT)); }
        public Server getServer() { return StandInServer.this; }
    }

    private final class Human extends Sender implements Player {
        Location at;
        Human(String name, Location at) { super(name); this.at = at; }
        public Location getLocation() { return at; }
        public World getWorld() { return at.getWorld(); }
        public boolean teleport(Location location) { at = location; return true; }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[log] %4$s: %5$s%6$s%n");
        Map<String, Object> yml = yml();
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) yml.get("main")).getConstructor().newInstance();
        plugin.init(new File("plugins", (String) yml.get("name")));
        StandInServer server = new StandInServer(plugin);
        try { plugin.onEnable(); } catch (RuntimeException e) { System.out.println("[server] Could not enable " + yml.get("name") + ": " + e.getMessage()); System.exit(1); }
        System.out.println("[server] Ready.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; server.said.clear()) {
            if (line.trim().isEmpty()) continue;
            try { server.run(line); } catch (RuntimeException e) { server.said.add("[server] Not understood (or not online): " + line); }
            for (String s : server.said) System.out.println(s);
        }
        plugin.onDisable();
    }
}
