package dev.pelvilin.addons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

class TeleportPluginTest {
    /**
     * now begins at 1,000,000 ms and moves only when a test adds to it, so expiry and cooldown
     * checks land on exact times.
     */
    static final class Clock extends NativeGame {
        long now = 1_000_000;
        @Override public long now() { return now; }
    }

    @TempDir File dir;
    final Clock clock = new Clock();
    StandInServer server;

    /**
     * The store is handed in, so the plugin works without a data folder. root is made an operator
     * before joining. A second call makes a new plugin and server over the same file, which is how
     * a restart is tested.
     */
    void start() {
        TeleportPlugin plugin = new TeleportPlugin(new Store(new File(dir, "s.properties")), clock);
        server = new StandInServer(plugin); plugin.onEnable();
        run("join alice"); run("join bob"); run("op root"); run("join root");
    }

    @BeforeEach void setUp() { start(); }

    /**
     * Clearing first means the result holds only this line's messages, in the order they were
     * sent.
     */
    String run(String line) { server.said.clear(); server.run(line); return String.join("\n", server.said); }
    /**
     * Formats through the game itself, so positions come out as world,x,y,z,yaw,pitch exactly as
     * the plugin stores them.
     */
    String at(String name) { return clock.position(server.getPlayerExact(name)); }
    // A hand edit of the settings file, which the running plugin does not see until it reads the file.
    void edit(String key, String value) throws IOException {
        // This separate Store writes only the file, so the running plugin's current settings stay
        // as they were.
        Store file = new Store(new File(dir, "s.properties")); Properties p = file.read(); p.setProperty(key, value); file.save(p);
    }

    @Test void enableWritesDefaultsKeepsWhatWasSavedAndRefusesABadFile() throws IOException {
        // Enabling has already written the default limit of 3 to disk.
        assertEquals("3", new Store(new File(dir, "s.properties")).read().getProperty("homes.default-limit"));
        run("alice /sethome"); start();
        assertEquals("[alice] Homes (limit 3): home", run("alice /homes"));
        edit("enabled.tpa", "maybe");
        // A flag of "maybe" makes onEnable itself throw, so the plugin does not start at all.
        assertEquals("Expected true or false: maybe", assertThrows(IllegalArgumentException.class, this::start).getMessage());
    }

    @Test void helpListsTheCommands() { assertTrue(run("alice /tphelp").startsWith("[alice] TP: /tpa player, /tpahere player")); }

    @Test void acceptMovesTheRequesterOrWithTpahereTheRecipient() {
        run("move bob world 10 70 -5");
        // The recipient is told before the requester's confirmation, and the default timeout is
        // 120 seconds.
        assertEquals("[bob] alice wants to teleport to you. /tpaccept or /tpdeny\n[alice] Request sent; expires in 120 seconds.", run("alice /tpa bob"));
        assertEquals("[alice] TP request accepted.\n[bob] TP request accepted.", run("bob /tpaccept"));
        // alice lands on bob's moved spot; the move line sets yaw and pitch to 0.
        assertEquals("world,10.0,70.0,-5.0,0.0,0.0", at("alice"));
        run("move alice world 1 1 1"); run("alice /tpahere bob"); run("bob /tpaccept");
        assertEquals("world,1.0,1.0,1.0,0.0,0.0", at("bob"));
    }

    @Test void denyAndCancelEndARequest() {
        run("alice /tpa bob");
        // Both sides are told, recipient first.
        assertEquals("[bob] Request denied.\n[alice] Request denied.", run("bob /tpdeny"));
        run("alice /tpa bob");
        assertEquals("[alice] Request cancelled.", run("alice /tpacancel"));
        assertEquals("[bob] No pending request.", run("bob /tpaccept"));
    }

    @Test void requestExpiresAtTheTimeout() {
        // Exactly 120,000 ms later the request already counts as expired.
        run("alice /tpa bob"); clock.now += 120_000;
        assertEquals("[bob] No pending request.", run("bob /tpaccept"));
    }

    @Test void toggleBlocksRequestsAndDropsTheWaitingOne() {
        run("alice /tpa bob");
        // Turning requests off also drops alice's waiting request, as the later /tpaccept shows.
        assertEquals("[bob] TP requests: OFF", run("bob /tpatoggle off"));
        assertEquals("[alice] Player refuses TP requests.", run("alice /tpa bob"));
        // With no argument the toggle flips the setting, here from OFF back to ON.
        assertEquals("[bob] TP requests: ON", run("bob /tpatoggle"));
        assertEquals("[bob] No pending request.", run("bob /tpaccept"));
        assertEquals("[bob] TP requests: ON", run("bob /tpatoggle status"));
    }

    @Test void homesAreSavedListedVisitedAndDeletedWithinTheLimit() {
        // The first home takes the default name "home" at the join spot, and "C" is stored as "c".
        run("alice /sethome"); run("move alice world 9 9 9"); run("alice /sethome b"); run("alice /sethome C");
        assertEquals("[alice] Home limit reached.", run("alice /sethome d"));
        // Overwriting an existing home is allowed even at the limit.
        assertEquals("[alice] Home saved: b", run("alice /sethome b"));
        // Names are listed in alphabetical order.
        assertEquals("[alice] Homes (limit 3): b, c, home", run("alice /homes"));
        assertEquals("[alice] Teleported home: home", run("alice /home"));
        // This is the join spot, world spawn 0, 64, 0.
        assertEquals("world,0.0,64.0,0.0,0.0,0.0", at("alice"));
        assertEquals("[alice] Home deleted: b", run("alice /delhome B"));
        assertEquals("[alice] Unknown home. Use /homes.", run("alice /home b"));
    }

    @Test void homelimitSetsAPlayersOrTheDefaultLimit() {
        // The player name is lowercased, and homes already saved are not removed.
        assertEquals("[root] Home limit for alice: 1 (existing homes are kept)", run("root /homelimit Alice 1"));
        run("alice /sethome");
        assertEquals("[alice] Home limit reached.", run("alice /sethome b"));
        // A default of 0 blocks bob, who has no limit of his own.
        run("root /homelimit default 0");
        assertEquals("[bob] Home limit reached.", run("bob /sethome"));
        assertEquals("[root] Limit must be 0-1024.", run("root /homelimit alice 1025"));
    }

    @Test void spawnIsTheWorldSpawnUntilOneIsSet() {
        run("move alice nether 5 5 5"); run("alice /spawn");
        // Without a set spawn, /spawn uses the spawn of the world the player is in, not the main
        // world.
        assertEquals("nether,0.0,64.0,0.0,0.0,0.0", at("alice"));
        // The 3000 ms get alice past the cooldown left from her first /spawn.
        run("move root world 7 7 7"); run("root /setspawn"); clock.now += 3000;
        assertEquals("[alice] Teleported to spawn.", run("alice /spawn"));
        assertEquals("world,7.0,7.0,7.0,0.0,0.0", at("alice"));
    }

    @Test void backReturnsToTheSpotBeforeTheLastTeleport() {
        assertEquals("[alice] No previous plugin teleport in this session.", run("alice /back"));
        // The spot saved is where alice stood before the accepted request moved her.
        run("move alice world 5 5 5"); run("alice /tpa bob"); run("bob /tpaccept"); clock.now += 3000;
        run("alice /back");
        assertEquals("world,5.0,5.0,5.0,0.0,0.0", at("alice"));
    }

    @Test void warpsAreSetListedVisitedAndDeleted() {
        run("move root world 3 3 3");
        // The reply repeats the name as typed, but the warp is listed and used as "mine".
        assertEquals("[root] setwarp: Mine", run("root /setwarp Mine"));
        assertEquals("[alice] Warps: mine", run("alice /warps"));
        run("alice /warp mine");
        assertEquals("world,3.0,3.0,3.0,0.0,0.0", at("alice"));
        run("root /delwarp mine");
        assertEquals("[alice] Unknown warp.", run("alice /warp mine"));
    }

    @Test void tpconfigDisablesACommandAndBringsItBack() {
        run("alice /tpa bob");
        // The console passes the operator check.
        assertEquals("[CONSOLE] /tpa is now disabled.", run("console /tpconfig tpa false"));
        // A request sent before the command was disabled can no longer be accepted.
        assertEquals("[bob] Request command has been disabled.", run("bob /tpaccept"));
        assertEquals("[alice] /tpa is disabled.", run("alice /tpa bob"));
        run("console /tpconfig tpa true");
        assertTrue(run("alice /tpa bob").endsWith("Request sent; expires in 120 seconds."));
    }

    @Test void reloadTakesAHandEditAndRefusesABadOne() throws IOException {
        edit("requests.timeout-seconds", "30");
        assertEquals("[CONSOLE] Settings reloaded.", run("console /tpconfig reload"));
        assertTrue(run("alice /tpa bob").endsWith("expires in 30 seconds."));
        // The bad warp makes the whole reload fail, so the 60-second timeout is not taken either.
        edit("requests.timeout-seconds", "60"); edit("warp.x", "world,1,2");
        assertEquals("[CONSOLE] Invalid position: world,1,2", run("console /tpconfig reload"));
        assertTrue(run("bob /tpa root").endsWith("expires in 30 seconds."));
    }

    @Test void cooldownHoldsTheMovedPlayerBack() {
        run("alice /tpa bob"); run("bob /tpaccept"); clock.now += 1500;
        // At 1500 ms into the cooldown, the reply says to wait 2 seconds.
        assertEquals("[alice] Teleport cooldown: wait 2 seconds.", run("alice /back"));
        clock.now += 1500;
        // 3000 ms after the teleport, /back is allowed.
        assertEquals("[alice] Returned to previous plugin teleport position.", run("alice /back"));
    }

    @Test void refusals() {
        assertEquals("[alice] Only operators can do that.", run("alice /setwarp x"));
        assertEquals("[alice] Only operators can do that.", run("alice /tpconfig reload"));
        assertEquals("[CONSOLE] Only players can do that.", run("console /sethome"));
        assertEquals("[alice] Usage: /home [name]", run("alice /home a b"));
        assertEquals("[root] Usage: /tpconfig <command> true|false (see /tphelp)", run("root /tpconfig fly true"));
        assertEquals("[root] Expected true or false: yes", run("root /tpconfig tpa yes"));
        // Home names may contain "-", but neither rule allows ".".
        assertEquals("[alice] Name must contain 1-32 letters, digits, _ or -.", run("alice /sethome a.b"));
        assertEquals("[root] Invalid player name: a.b", run("root /homelimit a.b"));
        assertEquals("[alice] No such player online: nobody", run("alice /tpa nobody"));
        // "Alice" is taken as alice herself, because player names ignore case.
        assertEquals("[alice] Cannot request yourself.", run("alice /tpa Alice"));
    }

    @Test void requestRefusals() {
        run("alice /tpa bob");
        assertEquals("[alice] A request is already pending. Use /tpacancel.", run("alice /tpa root"));
        assertEquals("[root] Player already has a pending request.", run("root /tpa bob"));
        // Rejoining makes a new player object, so the request alice sent earlier no longer matches
        // the player online under her name.
        run("quit alice"); run("join alice");
        assertEquals("[bob] Request expired after disconnect or respawn; send a new one.", run("bob /tpaccept"));
    }
}
