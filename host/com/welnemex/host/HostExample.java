package com.welnemex.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The host example: runs the script named by -Dhost.script (default host/example.txt) against
 * the package on a Robolectric device. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws IOException {
        String script = System.getProperty("host.script", "");
        // An empty property, or a value starting with '$', falls back to the example script, so
        // the test also runs when the property is not set.
        if (script.isEmpty() || script.startsWith("$")) {
            script = "host/example.txt";
        }
        new ReactHost(System.out).run(Files.readAllLines(Paths.get(script)));
    }
}
