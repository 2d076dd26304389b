package dev.pelvilin.addons;

/**
 * The game as the plugin sees it. Players and senders are plain Objects, and positions are
 * strings in the form world,x,y,z,yaw,pitch.
 */
public interface Game {
    long now();
    String name(Object sender);
    String position(Object player);
    void teleport(Object player, String position);
    void reply(Object sender, String message);
    void tell(Object player, String message);
    /** The spawn of the world the player is in. */
    String spawn(Object player);
    /** The online player of that name; none online is an IllegalArgumentException. */
    Object target(Object sender, String name);
    /** Whether that very player object is still the one online under its name. */
    boolean connected(Object sender, Object player);
    boolean isOp(Object sender);
    boolean isPlayer(Object sender);
}
