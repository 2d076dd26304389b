/*
 * Handles player teleport commands: requests between players, named homes with per-player limits,
 * a plugin spawn, warps and a return to the previous position. Lasting data (homes, warps, spawn,
 * limits, blocked and enabled flags) lives in the Properties from store.snapshot() and is written
 * back with store.save. Pending requests, back positions and cooldowns live only in in-memory maps
 * that clearSession empties. handle dispatches on args[0] after dropping stale requests, and every
 * actual teleport goes through move, which checks the cooldown, records the old position for /back
 * and audits.
 */
package dev.pelvilin.addons;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public final class TeleportPlugin extends PluginBase {
    /**
     * Insertion-ordered, so defaults creates one enabled.<command> key per entry in this order.
     */
    private static final Set<String> COMMANDS = new LinkedHashSet<String>(Arrays.asList("tpa", "tpahere", "tpaccept", "tpdeny",
            "tpacancel", "tpatoggle", "home", "sethome", "delhome", "homes", "spawn", "setspawn", "back", "warp", "warps",
            "setwarp", "delwarp", "homelimit", "tpconfig", "tphelp"));

    /**
     * A pending request, stored under the recipient's player key. here true means the recipient
     * travels to the sender. expiry is in game.now() units, the timeout seconds times 1000.
     */
    private static final class Request {
        final Object from, to; final boolean here; final long expiry;
        Request(Object from, Object to, boolean here, long expiry) { this.from = from; this.to = to; this.here = here; this.expiry = expiry; }
    }

    /**
     * Keyed by recipient, so each player can have at most one incoming request at a time.
     */
    private final Map<String, Request> requests = new HashMap<String, Request>();
    /**
     * Position each player held before their last successful move. It is session-only, so /back
     * fails after clearSession.
     */
    private final Map<String, String> back = new HashMap<String, String>();
    /**
     * Time until which move refuses to teleport that player, keyed by the moved player rather than
     * the sender.
     */
    private final Map<String, Long> cooldown = new HashMap<String, Long>();

    public TeleportPlugin() {}
    public TeleportPlugin(Store store, Game game) { super(store, game); }
    public String id() { return "retro-teleport"; }
    protected Set<String> commands() { return COMMANDS; }

    /**
     * Fills only absent keys, so values already in the store are kept.
     */
    protected void defaults(Properties p) {
        if (!p.containsKey("homes.default-limit")) p.setProperty("homes.default-limit", "3");
        if (!p.containsKey("requests.timeout-seconds")) p.setProperty("requests.timeout-seconds", "120");
        if (!p.containsKey("teleport.cooldown-seconds")) p.setProperty("teleport.cooldown-seconds", "3");
        for (String command : COMMANDS) if (!p.containsKey("enabled." + command)) p.setProperty("enabled." + command, "true");
    }

    /**
     * Any out-of-range or unparsable value throws. The Store.bool and NativeGame.parse results are
     * discarded; only exceptions they raise matter here.
     */
    protected void validate(Properties p) {
        bounded(p, "homes.default-limit", 0, 1024);
        bounded(p, "requests.timeout-seconds", 1, 600);
        bounded(p, "teleport.cooldown-seconds", 0, 3600);
        for (String key : p.stringPropertyNames()) {
            if (key.startsWith("enabled.") || key.startsWith("blocked.")) Store.bool(p.getProperty(key));
            if (key.startsWith("limit.")) bounded(p, key, 0, 1024);
            if (key.startsWith("home.") || key.startsWith("warp.") || key.equals("spawn")) NativeGame.parse(p.getProperty(key));
        }
    }

    /**
     * Bounds are inclusive. A missing key or non-numeric text makes Integer.parseInt throw
     * NumberFormatException.
     */
    private int bounded(Properties p, String key, int min, int max) {
        int value = Integer.parseInt(p.getProperty(key));
        if (value < min || value > max) throw new IllegalArgumentException("Invalid " + key);
        return value;
    }

    /**
     * Lower-cases after checking, so "Base_1" and "base_1" name the same slot. "my home" is
     * rejected because of the space.
     */
    private String slot(String value) {
        if (!value.matches("[A-Za-z0-9_-]{1,32}")) throw new IllegalArgumentException("Name must contain 1-32 letters, digits, _ or -.");
        return value.toLowerCase(Locale.ROOT);
    }

    protected void clearSession() { requests.clear(); back.clear(); cooldown.clear(); }

    /**
     * Uses the per-player override when present, for example limit.alice=10; otherwise it falls
     * back to homes.default-limit (3 unless configured).
     */
    private int limit(Properties p, String player) {
        return bounded(p, p.containsKey("limit." + player) ? "limit." + player : "homes.default-limit", 0, 1024);
    }

    /**
     * Removes entries whose expiry is at or before now, so a request reaching its exact expiry
     * time is already gone.
     */
    private void expire() {
        long now = game.now();
        for (Iterator<Request> it = requests.values().iterator(); it.hasNext();) if (it.next().expiry <= now) it.remove();
    }

    /**
     * Order matters. The cooldown is checked and the coords parsed before anything moves, and back
     * and cooldown are written only after game.teleport returns, so a failing teleport leaves both
     * unchanged.
     */
    private void move(Object sender, Object target, String coords) throws Exception {
        String key = Store.player(game.name(target));
        long now = game.now(); Long until = cooldown.get(key);
        // The wait rounds up to whole seconds: 1500 ms remaining gives (1500+999)/1000 = 2
        // seconds.
        if (until != null && until > now) throw new IllegalArgumentException("Teleport cooldown: wait " + ((until - now + 999) / 1000) + " seconds.");
        NativeGame.parse(coords);
        String current = game.position(target);
        game.teleport(target, coords);
        back.put(key, current);
        // Reads the cooldown from a fresh snapshot and multiplies by 1000L so the product is a
        // long; a setting of 3 gives now + 3000.
        cooldown.put(key, now + bounded(store.snapshot(), "teleport.cooldown-seconds", 0, 3600) * 1000L);
        audit("teleport player=" + key, actor(sender));
    }

    protected void handle(Object sender, String[] args) throws Exception {
        // Expires requests first so stale ones can neither block a new /tpa nor be accepted.
        Properties p = store.snapshot(); String command = args[0]; expire();
        if (command.equals("tphelp")) {
            game.reply(sender, "TP: /tpa player, /tpahere player, /tpaccept, /tpdeny, /tpacancel, " +
            "/tpatoggle [on|off|status], /home [name], /sethome [name], /delhome [name], /homes, /spawn, /back, /warp name, /warps. " +
            "OP: /setspawn, /setwarp name, /delwarp name, /homelimit player|default [0-1024], /tpconfig command true|false, /tpconfig reload."); return;
        }
        if (command.equals("tpconfig")) {
            if (args.length == 2 && args[1].equals("reload")) reload(sender); else configure(sender, args, "tphelp"); return;
        }
        // The literal "default" edits homes.default-limit. Any other name is resolved through
        // identity and stored as limit.<player>.
        if (command.equals("homelimit")) {
            requireOp(sender); usage(args.length == 2 || args.length == 3, "/homelimit <player|default> [0-1024]");
            String player = args[1].equals("default") ? "default" : identity(sender, args[1]);
            String key = player.equals("default") ? "homes.default-limit" : "limit." + player;
            if (args.length == 3) {
                int l = Integer.parseInt(args[2]);
                if (l < 0 || l > 1024) throw new IllegalArgumentException("Limit must be 0-1024.");
                p.setProperty(key, args[2]); store.save(p); audit("home limit " + player + "=" + l, actor(sender));
            }
            // Lowering a limit deletes nothing; it only stops sethome from adding new names once
            // the count reaches the limit.
            game.reply(sender, "Home limit for " + player + ": " + (player.equals("default") ? p.getProperty(key) : limit(p, player)) + " (existing homes are kept)"); return;
        }

        // Every command below needs a player sender and uses that player's normalised key.
        Object player = requirePlayer(sender); String key = Store.player(game.name(player));
        if (command.equals("home") || command.equals("sethome") || command.equals("delhome") || command.equals("homes")) {
            // home, sethome and delhome take an optional name; homes takes no argument.
            usage(args.length <= 2 && (!command.equals("homes") || args.length == 1), "/" + command + (command.equals("homes") ? "" : " [name]"));
            // With no name given, the slot is "home". Keys take the form home.<player>.<name>.
            String prefix = "home." + key + ".", name = slot(args.length == 2 ? args[1] : "home"), hk = prefix + name;
            if (command.equals("homes")) { game.reply(sender, "Homes (limit " + limit(p, key) + "): " + list(p, prefix)); return; }
            if (command.equals("sethome")) {
                int count = 0;
                for (String k : p.stringPropertyNames()) if (k.startsWith(prefix)) count++;
                // Overwriting an existing name is allowed even at the limit. With limit 3 and
                // three homes, /sethome base succeeds if base exists but fails for a new name. A
                // limit of 0 blocks all new homes.
                if (!p.containsKey(hk) && count >= limit(p, key)) throw new IllegalArgumentException("Home limit reached.");
                String coords = game.position(player); NativeGame.parse(coords); p.setProperty(hk, coords); store.save(p); audit("sethome " + name, key);
                game.reply(sender, "Home saved: " + name); return;
            }
            if (!p.containsKey(hk)) throw new IllegalArgumentException("Unknown home. Use /homes.");
            if (command.equals("delhome")) { p.remove(hk); store.save(p); audit("delhome " + name, key); game.reply(sender, "Home deleted: " + name); }
            else { move(sender, player, p.getProperty(hk)); game.reply(sender, "Teleported home: " + name); }
            return;
        }
        if (command.equals("spawn") || command.equals("setspawn")) {
            usage(args.length == 1, "/" + command);
            // setspawn stores only the plugin's spawn key. /spawn falls back to game.spawn(player)
            // while that key is unset.
            if (command.equals("setspawn")) { requireOp(sender); String coords = game.position(player); NativeGame.parse(coords); p.setProperty("spawn", coords); store.save(p); audit("setspawn", key); game.reply(sender, "Plugin spawn saved (world spawn unchanged)."); }
            else { move(sender, player, p.getProperty("spawn", game.spawn(player))); game.reply(sender, "Teleported to spawn."); }
            return;
        }
        // Because move overwrites back with the position it leaves, two /back calls in a row
        // bounce between the same two spots.
        if (command.equals("back")) { usage(args.length == 1, "/back"); if (!back.containsKey(key)) throw new IllegalArgumentException("No previous plugin teleport in this session."); move(sender, player, back.get(key)); game.reply(sender, "Returned to previous plugin teleport position."); return; }
        if (command.equals("warps")) { usage(args.length == 1, "/warps"); game.reply(sender, "Warps: " + list(p, "warp.")); return; }
        if (command.equals("warp") || command.equals("setwarp") || command.equals("delwarp")) {
            // The key uses the lower-cased slot, while audit and reply echo the name as typed.
            usage(args.length == 2, "/" + command + " <name>"); String wk = "warp." + slot(args[1]);
            // setwarp and delwarp need op before any lookup or change.
            if (!command.equals("warp")) requireOp(sender);
            if (command.equals("setwarp")) { String coords = game.position(player); NativeGame.parse(coords); p.setProperty(wk, coords); store.save(p); audit("setwarp " + args[1], key); }
            else if (!p.containsKey(wk)) throw new IllegalArgumentException("Unknown warp.");
            else if (command.equals("delwarp")) { p.remove(wk); store.save(p); audit("delwarp " + args[1], key); }
            else move(sender, player, p.getProperty(wk));
            game.reply(sender, command + ": " + args[1]); return;
        }
        if (command.equals("tpatoggle")) {
            usage(args.length <= 2, "/tpatoggle [on|off|status]"); String action = args.length == 1 ? "toggle" : args[1];
            if (!Arrays.asList("toggle", "on", "off", "status").contains(action)) throw new IllegalArgumentException("Expected on, off or status.");
            // Missing flag means requests are accepted. No argument flips the flag, "off" blocks,
            // "on" unblocks and "status" only reports.
            boolean blocked = Boolean.parseBoolean(p.getProperty("blocked." + key, "false"));
            if (!action.equals("status")) {
                blocked = action.equals("toggle") ? !blocked : action.equals("off");
                // Blocking also discards any request already waiting for this player.
                p.setProperty("blocked." + key, Boolean.toString(blocked)); store.save(p); if (blocked) requests.remove(key);
            }
            game.reply(sender, "TP requests: " + (blocked ? "OFF" : "ON")); return;
        }
        if (command.equals("tpa") || command.equals("tpahere")) {
            usage(args.length == 2, "/" + command + " <online player>"); Object target = game.target(sender, args[1]); String tk = Store.player(game.name(target));
            if (key.equals(tk)) throw new IllegalArgumentException("Cannot request yourself.");
            if (Boolean.parseBoolean(p.getProperty("blocked." + tk, "false"))) throw new IllegalArgumentException("Player refuses TP requests.");
            // Compares player objects by identity to allow only one outgoing request per sender.
            for (Request r : requests.values()) if (r.from == player) throw new IllegalArgumentException("A request is already pending. Use /tpacancel.");
            if (requests.containsKey(tk)) throw new IllegalArgumentException("Player already has a pending request.");
            // Caps the in-memory map at 1024 pending requests.
            if (requests.size() >= 1024) throw new IllegalArgumentException("Too many pending requests.");
            // With the default timeout of 120, expiry is now + 120000.
            requests.put(tk, new Request(player, target, command.equals("tpahere"), game.now() + bounded(p, "requests.timeout-seconds", 1, 600) * 1000L));
            game.tell(target, game.name(player) + (command.equals("tpahere") ? " wants you to teleport to them." : " wants to teleport to you.") + " /tpaccept or /tpdeny");
            game.reply(sender, "Request sent; expires in " + p.getProperty("requests.timeout-seconds") + " seconds."); return;
        }
        // tpacancel, tpaccept and tpdeny take no arguments.
        usage(args.length == 1, "/" + command);
        if (command.equals("tpacancel")) {
            // Removes every request this player sent, not just the first found.
            boolean removed = false; for (Iterator<Request> it = requests.values().iterator(); it.hasNext();) if (it.next().from == player) { it.remove(); removed = true; }
            if (!removed) throw new IllegalArgumentException("No pending request sent."); game.reply(sender, "Request cancelled."); return;
        }
        // The request is removed before any check, so a deny, a failed accept or a success all
        // consume it. A stored recipient object that is not this sender's player object counts as
        // no request.
        Request current = requests.remove(key);
        if (current == null || current.to != player) throw new IllegalArgumentException("No pending request.");
        if (command.equals("tpdeny")) { game.reply(sender, "Request denied."); if (game.connected(sender, current.from)) game.tell(current.from, "Request denied."); return; }
        if (!game.connected(sender, current.from) || !game.connected(sender, current.to)) throw new IllegalArgumentException("Request expired after disconnect or respawn; send a new one.");
        // Rechecks the enabled flag at accept time, so disabling tpa or tpahere also voids
        // requests sent earlier.
        if (!Boolean.parseBoolean(p.getProperty("enabled." + (current.here ? "tpahere" : "tpa"), "true"))) throw new IllegalArgumentException("Request command has been disabled.");
        // For tpahere the recipient goes to the sender; for tpa the sender goes to the recipient.
        // Cooldown and back are recorded for whoever moves.
        Object moved = current.here ? current.to : current.from, destination = current.here ? current.from : current.to;
        move(sender, moved, game.position(destination)); game.tell(current.from, "TP request accepted."); game.reply(sender, "TP request accepted.");
    }

    /**
     * Returns sorted key suffixes after the prefix, or "none". For example, home.alice.home and
     * home.alice.base give "base, home".
     */
    private String list(Properties p, String prefix) {
        List<String> values = new ArrayList<String>();
        for (String key : p.stringPropertyNames()) if (key.startsWith(prefix)) values.add(key.substring(prefix.length()));
        Collections.sort(values); return values.isEmpty() ? "none" : String.join(", ", values);
    }
}
