package dev.pelvilin.addons;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;

/** Everything the plugin keeps across restarts, as Properties in one file. */
public final class Store {
    private final File file;
    private Properties current = new Properties();

    public Store(File file) { this.file = file; }

    /** The file as it is on disk; an absent file reads as empty. */
    public Properties read() throws IOException {
        Properties p = new Properties();
        if (file.exists()) try (InputStream in = new FileInputStream(file)) { p.load(in); }
        return p;
    }

    /** A copy of the current settings: changing it does not touch the store. */
    public Properties snapshot() { return (Properties) current.clone(); }

    public void save(Properties p) throws IOException {
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) { p.store(out, null); }
        current = (Properties) p.clone();
    }

    public static boolean bool(String value) {
        if (!"true".equals(value) && !"false".equals(value)) throw new IllegalArgumentException("Expected true or false: " + value);
        return value.equals("true");
    }

    /** Player names are case-insensitive, and only letters, digits and _ keep home.<player>.<name> intact. */
    public static String player(String name) {
        if (!name.matches("[A-Za-z0-9_]+")) throw new IllegalArgumentException("Invalid player name: " + name);
        return name.toLowerCase(Locale.ROOT);
    }
}
