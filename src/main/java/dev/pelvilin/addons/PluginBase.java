/*
 * Runs the plugin's start, settings and command dispatch, and leaves the commands themselves to a
 * subclass through id, commands, defaults, validate, clearSession and handle. onEnable builds the
 * store and game unless they were handed in, then loads the settings and clears the session. A
 * settings load reads the file, fills defaults, validates and only then saves, so the saved file
 * and the store's current copy change together. onCommand checks the command's enabled flag and
 * calls handle. An IllegalArgumentException raised anywhere below it reaches the sender as a plain
 * reply, which is why the helpers refuse by throwing one.
 */
package dev.pelvilin.addons;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/** The class the server loads: the plugin's start, its settings and the command call every command rests on. */
public abstract class PluginBase extends JavaPlugin {
    protected Store store;
    protected Game game;

    public PluginBase() {}
    /**
     * Lets a caller inject both parts; onEnable then keeps them, and no data folder is needed.
     */
    public PluginBase(Store store, Game game) { this.store = store; this.game = game; }

    public abstract String id();
    protected abstract Set<String> commands();
    protected abstract void defaults(Properties p);
    protected abstract void validate(Properties p);
    protected abstract void clearSession();
    protected abstract void handle(Object sender, String[] args) throws Exception;

    @Override public void onEnable() {
        // The server's start hands nothing in: the settings file lies in the plugins folder.
        if (store == null) store = new Store(new File(getDataFolder().getParentFile(), id() + ".properties"));
        if (game == null) game = new NativeGame();
        // An invalid file's IllegalArgumentException is not caught here, so it leaves onEnable
        // unchanged and the plugin fails to start.
        try { load(); } catch (IOException e) { throw new UncheckedIOException(e); }
        clearSession();
    }

    @Override public void onDisable() { clearSession(); }

    // A file that fails validate() is neither saved nor taken: the running settings stay.
    private void load() throws IOException { Properties p = store.read(); defaults(p); validate(p); store.save(p); }

    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The command name goes in front, so handle sees "/tpconfig tpa false" as {"tpconfig",
        // "tpa", "false"}, and args[0] names the command.
        String name = command.getName(); String[] all = new String[args.length + 1]; all[0] = name;
        System.arraycopy(args, 0, all, 1, args.length);
        try {
            // An absent flag counts as "true"; a flag that is neither true nor false throws, and
            // the catch below replies with that text.
            if (!Store.bool(store.snapshot().getProperty("enabled." + name, "true"))) game.reply(sender, "/" + name + " is disabled.");
            else handle(sender, all);
        } catch (IllegalArgumentException e) {
            game.reply(sender, e.getMessage());
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "/" + name + " failed", e); game.reply(sender, "An internal error occurred.");
        }
        // Returning true on every path keeps the server from printing its own usage text, even
        // after an error.
        return true;
    }

    protected static void usage(boolean ok, String usage) { if (!ok) throw new IllegalArgumentException("Usage: " + usage); }
    protected void requireOp(Object sender) { if (!game.isOp(sender)) throw new IllegalArgumentException("Only operators can do that."); }
    protected Object requirePlayer(Object sender) { if (!game.isPlayer(sender)) throw new IllegalArgumentException("Only players can do that."); return sender; }
    /** The store key of a player named in a command, online or not. */
    protected String identity(Object sender, String name) { return Store.player(name); }
    protected String actor(Object sender) { return game.name(sender); }
    protected void audit(String action, String actor) { getLogger().info("audit: " + actor + ": " + action); }

    protected void reload(Object sender) throws IOException {
        // If load throws, no audit or confirmation follows, and onCommand replies with the error
        // instead.
        requireOp(sender); load(); audit("reload", actor(sender)); game.reply(sender, "Settings reloaded.");
    }

    protected void configure(Object sender, String[] args, String help) throws IOException {
        // Three entries are needed: the command name, a command from commands(), and the value.
        requireOp(sender); usage(args.length == 3 && commands().contains(args[1]), "/" + args[0] + " <command> true|false (see /" + help + ")");
        // Store.bool runs before anything is written, so a bad value saves nothing. The copy is
        // changed and then saved, and saving also replaces the store's current settings.
        boolean on = Store.bool(args[2]); Properties p = store.snapshot(); p.setProperty("enabled." + args[1], args[2]); store.save(p);
        audit("enabled." + args[1] + "=" + on, actor(sender)); game.reply(sender, "/" + args[1] + " is now " + (on ? "enabled" : "disabled") + ".");
    }
}
