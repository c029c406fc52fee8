package me.gardavel.virtualbooks;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.craftbukkit.v1_8_R3.CraftServer;

/** Starts the stand-in server in a folder, as a server owner does, and types one player's commands. */
final class StandIn {
    /** Typed as a command, this clicks the last plug-in callback that the player was shown. */
    static final String CLICK = "<click>";
    /** What the stand-in server answers to a command that nothing takes. */
    static final String UNKNOWN = "[chat] Unknown command. Type \"/help\" for help.\n";
    private static final Pattern CALLBACK = Pattern.compile("\"value\":\"(/virtualbooks:callback [^\"]+)\"");

    private StandIn() {
    }

    static void book(Path server, String file, String... lines) throws IOException {
        Path books = server.resolve("plugins/VirtualBooks/Books");
        Files.createDirectories(books);
        Files.write(books.resolve(file), Arrays.asList(lines));
    }

    /** Returns all that the server printed. */
    static String run(Path server, String options, String... commands) throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Iterator<String> typed = Arrays.asList(commands).iterator();
        // One line at a time, so that a click is read off what was printed before it.
        InputStream keyboard = new InputStream() {
            private InputStream line = new ByteArrayInputStream(new byte[0]);

            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (line.available() == 0 && typed.hasNext()) {
                    String command = typed.next();
                    if (command.equals(CLICK)) {
                        Matcher m = CALLBACK.matcher(printed.toString("UTF-8"));
                        while (m.find()) command = m.group(1);
                    }
                    line = new ByteArrayInputStream((command + "\n").getBytes(StandardCharsets.UTF_8));
                }
                return line.read(b, off, len);
            }
        };
        PrintStream out = System.out;
        InputStream in = System.in;
        String dir = System.getProperty("user.dir");
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        System.setIn(keyboard);
        System.setProperty("user.dir", server.toString());
        try {
            CraftServer.main(options.isEmpty() ? new String[0] : options.split(" "));
        } finally {
            System.setOut(out);
            System.setIn(in);
            System.setProperty("user.dir", dir);
        }
        return printed.toString("UTF-8");
    }
}
