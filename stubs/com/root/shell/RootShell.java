// Stand-in for the root shell library: runs commands through the su program named by the system
// property "roottoolcase.su". With the property unset there is no su, so nothing runs at all.
package com.root.shell;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RootShell {
    private static final String SU_PROPERTY = "roottoolcase.su";

    private final List<String> commands;
    private final List<String> output = new ArrayList<String>();

    private RootShell(String... commands) {
        this.commands = new ArrayList<String>(Arrays.asList(commands));
    }

    /** True when su is configured and its shell reports user id 0. */
    public static boolean isRootAvailable() {
        if (System.getProperty(SU_PROPERTY) == null) {
            return false;
        }
        List<String> lines = command("id -u").execute().getOutput();
        return !lines.isEmpty() && "0".equals(lines.get(0).trim());
    }

    public static RootShell command(String... commands) {
        return new RootShell(commands);
    }

    /** Feeds the commands to su's shell and collects its standard output lines. */
    public RootShell execute() {
        String su = System.getProperty(SU_PROPERTY);
        if (su == null) {
            return this;
        }
        Process process = null;
        boolean finished = false;
        try {
            process = new ProcessBuilder(su).start();
            discard(process.getErrorStream());
            OutputStream stdin = process.getOutputStream();
            try {
                for (String command : commands) {
                    stdin.write((command + "\n").getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                // The shell stopped reading early; still collect what it printed.
            } finally {
                closeQuietly(stdin);
            }
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.add(line);
                }
            } finally {
                closeQuietly(reader);
            }
            process.waitFor();
            finished = true;
        } catch (IOException e) {
            // Keep whatever output was collected.
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            if (process != null && !finished) {
                process.destroy();
            }
        }
        return this;
    }

    /** Reads and drops a stream on a background thread, so the process never blocks on it. */
    private static void discard(final InputStream stream) {
        Thread drainer = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[4096];
                try {
                    while (stream.read(buffer) != -1) {
                        // dropped
                    }
                } catch (IOException e) {
                    // the process has gone; nothing left to drop
                } finally {
                    closeQuietly(stream);
                }
            }
        }, "su-stderr");
        drainer.setDaemon(true);
        drainer.start();
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // nothing to do
        }
    }

    /** The standard output lines of the last execute(); empty, never null. */
    public List<String> getOutput() {
        return output;
    }
}
