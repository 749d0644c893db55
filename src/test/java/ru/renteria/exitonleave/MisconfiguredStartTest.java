/*
 * Starts ExampleHost as a child process with the same Java and classpath but no
 * renteria.distribution. It lets Steve try to join for one second, then checks the merged output
 * for the named configuration error and the kick.
 */
package ru.renteria.exitonleave;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Runs the example in its own JVM, since the mod reads renteria.distribution once. */
class MisconfiguredStartTest {
    @Test
    void missingDistributionIsLoggedByNameAndEveryJoinIsKicked() throws Exception {
        // Only the distribution is left unset; redirectErrorStream merges the error stream into
        // the captured output so the log line is found wherever it is written.
        var process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Dfile.encoding=UTF-8", "-Drenteria.controlUrl=http://127.0.0.1:9/lease",
            "-cp", System.getProperty("java.class.path"), "example.ExampleHost", "Steve", "1")
            .redirectErrorStream(true).start();
        var output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
        assertTrue(output.contains("Missing -Drenteria.distribution=public|team"), output);
        assertTrue(output.contains("Steve kicked: " + AdmissionState.MESSAGE_REQUIRES_LAUNCHER), output);
    }
}
