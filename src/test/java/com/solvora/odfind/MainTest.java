/*
 * Runs Main as a user would: in a separate JVM with the same java binary, class path and
 * preferences root, capturing its standard output and standard error. The tests check the printed
 * [P] and [C] lines for matches, the effect of each option, that the window's saved settings leave
 * console results alone, and that usage mistakes exit with status 2.
 */
package com.solvora.odfind;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvora.Fixtures;
import com.solvora.util.Runner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command line, run in a JVM of its own as a user runs it.
 */
class MainTest {

    @TempDir
    Path dir;

    private String top;
    private String sub;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    @BeforeEach
    void documents() throws Exception {
        Fixtures.tree(dir);
        top = dir.toString();
        sub = dir.resolve("sub").toString();
    }

    /**
     * Both buffers are emptied first, so each call's output is checked on its own.
     */
    private int odfind(final String... args) throws Exception {
        out.reset();
        err.reset();
        // The preferences root is passed on so the child JVM reads the same settings the test
        // writes in theWindowsSettingsDoNotChangeConsoleResults.
        final List<String> command = new ArrayList<String>(Arrays.asList(
            System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"),
            "-cp", System.getProperty("java.class.path"),
            Main.class.getName()));
        command.addAll(Arrays.asList(args));
        return new Runner(out, err).execute(command.toArray(new String[0]));
    }

    /**
     * Lines are sorted so the assertions do not depend on the order in which files are visited.
     * Empty lines, such as the one after the final newline, are dropped.
     */
    private List<String> printed() {
        return Arrays.stream(out.toString().split("\n")).filter(l -> !l.isEmpty()).sorted().toList();
    }

    @Test
    void searchPrintsPlainAndUnlockedEncryptedMatches() throws Exception {
        assertEquals(0, odfind(top, "lazy"));
        // Without a password only the plain document is printed, marked [P]. Encrypted documents
        // are marked [C] once a given password opens them.
        assertEquals(List.of("[P] " + top + "/plain.odt"), printed());

        assertEquals(0, odfind("-p", "lion", "-p", "tiger", top, "lazy", "bear"));
        assertEquals(List.of("[C] " + sub + "/secret-aes.odt",
                             "[C] " + sub + "/secret-blowfish.odt",
                             "[P] " + top + "/plain.odt"), printed());
    }

    @Test
    void optionsChooseCaseRecursionAndQueryType() throws Exception {
        // With -c case counts, so LAZY finds nothing.
        assertEquals(0, odfind("-c", top, "LAZY"));
        assertEquals(List.of(), printed());

        // Under -n sub is not searched, so the password has nothing to open.
        assertEquals(0, odfind("-n", "-p", "lion", top, "brown"));
        assertEquals(List.of("[P] " + top + "/plain.odt"), printed());

        // Under -s qu.ck finds nothing, while under -x the pattern l.zy\s+dog\s+barks matches the
        // AES document.
        assertEquals(0, odfind("-s", top, "qu.ck"));
        assertEquals(List.of(), printed());

        assertEquals(0, odfind("-x", "-p", "tiger", top, "l.zy\\s+dog\\s+barks"));
        assertEquals(List.of("[C] " + sub + "/secret-aes.odt"), printed());
    }

    @Test
    void theWindowsSettingsDoNotChangeConsoleResults() throws Exception {
        Fixtures.copy("header-title.odt", dir);
        // Both window settings are turned on for the child JVM. The console run must still find
        // nothing for these two words, and the finally block clears them so other tests start
        // without them.
        final Preferences settings = Preferences.userNodeForPackage(Main.class);
        settings.putBoolean("search-raw-xml", true);
        settings.putBoolean("search-all-parts", true);
        settings.flush();
        try {
            assertEquals(0, odfind(top, "office:text", "Falcon"));
            assertEquals(List.of(), printed());
        } finally {
            settings.clear();
            settings.flush();
        }
    }

    @Test
    void usageMistakesExitWithStatus2() throws Exception {
        // The cases are an unknown option, a directory with no words, -p with no value, and a
        // pattern that fails to compile under -x. Each must exit with status 2, print the usage on
        // standard error, and print nothing on standard output.
        for (final String[] args : new String[][] {{"-q", top, "x"}, {top}, {"-p"}, {"-x", top, "("}}) {
            assertEquals(2, odfind(args), Arrays.toString(args));
            assertTrue(err.toString().contains("usage: java -jar odfind.jar"), err.toString());
            assertEquals("", out.toString());
        }
    }
}
