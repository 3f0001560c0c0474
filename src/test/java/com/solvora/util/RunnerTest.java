/*
 * Checks that a command run through Runner gets an empty input, so that "cat" ends.
 */
package com.solvora.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class RunnerTest {

    @Test
    void aCommandThatReadsItsInputGetsNoneAndEnds() {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The command must exit with 0 within 20 seconds, and its output must reach the given
        // stream.
        assertEquals(0, (int) assertTimeoutPreemptively(Duration.ofSeconds(20),
            () -> new Runner(out).execute(new String[] {"sh", "-c", "cat; echo read all"})));
        assertEquals("read all\n", out.toString());
    }
}
