/*
 * Drives a Scanner through its SearchQueue, with the test class itself as the match listener,
 * progress listener and password supplier. Each callback appends a short string to a synchronized
 * event list. The answers list supplies the replies to password requests in order. run queues
 * searches, waits on the semaphore that finished() releases, and returns the events seen up to
 * that point.
 */
package com.solvora.odfind;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvora.Fixtures;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScannerTest implements MatchListener, ProgressListener, PasswordSupplier {

    @TempDir
    Path dir;

    private final SearchQueue queue = new SearchQueue();
    private Scanner scanner;
    /**
     * Synchronized because the scanner's thread appends to the list while the test thread copies
     * and clears it.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final Semaphore finished = new Semaphore(0);
    /** The answers of getPassword, one per call; null once they run out. */
    private final List<String> answers = Collections.synchronizedList(new ArrayList<String>());

    @BeforeEach
    void start() throws Exception {
        Fixtures.tree(dir);
        scanner = new Scanner(queue);
        scanner.addMatchListener(this);
        scanner.addProgressListener(this);
        scanner.setPasswordSupplier(this);
    }

    private static SearchCriteria words(final boolean ignoreCase, final String... words) {
        return new SearchCriteria(words, null, ignoreCase);
    }

    private List<String> run(final Search... searches) throws InterruptedException {
        // The searches are queued while holding the scanner's monitor, the same monitor finished()
        // asserts it is called under.
        synchronized (scanner) {
            for (final Search s : searches)
                queue.add(s);
        }
        // Waits at most 60 seconds for one release. The events are copied and cleared only after
        // that, so the next run starts with an empty list.
        assertTrue(finished.tryAcquire(60, TimeUnit.SECONDS));
        final List<String> seen = new ArrayList<String>(events);
        events.clear();
        return seen;
    }

    @Override
    public void fileMatched(final ODF odf, final String password, final SearchCriteria criteria) {
        events.add("match " + odf.getContainerFile().getName() + " " + password);
    }

    @Override
    public String getPassword(final File file, final long attempt) {
        events.add("ask " + file.getName() + " " + attempt);
        // Answers are used up front first; once none are left the supplier returns null.
        return answers.isEmpty() ? null : answers.remove(0);
    }

    @Override
    public void rememberingNewPassword(final int passwordCount) {
        events.add("remembered " + passwordCount);
    }

    @Override
    public void enteringDirectory(final File d) {
        events.add("enter " + d.getName());
    }

    @Override
    public void leavingDirectory(final File d) {
        events.add("leave " + d.getName());
    }

    @Override
    public void examiningFile(final File file) {
        events.add("file " + file.getName());
    }

    @Override
    public void finished() {
        assertTrue(Thread.holdsLock(scanner));
        events.add("finished");
        finished.release();
    }

    @Test
    void searchAsksForPasswordsRemembersThemAndReportsMatches() throws Exception {
        // Trace: plain.odt matches with no password. secret-aes.odt is asked at attempt 0, gets
        // lion and fails, is asked at attempt 1 and gets tiger, which is remembered as password 1
        // and opens it. secret-blowfish.odt is asked at attempt 0, receives null and is passed
        // over without a match or a second request.
        answers.add("lion");  // wrong for secret-aes.odt
        answers.add("tiger");
        assertEquals(List.of(
            "enter " + dir.getFileName(), "file plain.odt", "match plain.odt null",
            "enter sub",
            "file secret-aes.odt", "ask secret-aes.odt 0", "ask secret-aes.odt 1", "remembered 1",
            "match secret-aes.odt tiger",
            "file secret-blowfish.odt", "ask secret-blowfish.odt 0",
            "leave sub", "leave " + dir.getFileName(), "finished"),
            run(new Search(words(true, "LAZY", "dog"), dir.toFile(), true, false)));

        // The remembered password opens the document again without asking.
        final List<String> again = run(new Search(words(false, "midnight"), dir.toFile(), true, false));
        // The second search opens secret-aes.odt with the remembered tiger. Only the Blowfish
        // document is asked for a password, once.
        assertTrue(again.contains("match secret-aes.odt tiger"), again.toString());
        assertEquals(List.of("ask secret-blowfish.odt 0"),
                     again.stream().filter(e -> e.startsWith("ask")).toList());
    }

    @Test
    void allWordsCaseAndRegularExpressionsDecideAMatch() throws Exception {
        final File top = dir.toFile();
        // Every word must be found: cat is absent, so there is no match. QUICK matches only when
        // case is ignored.
        assertEquals(List.of(), matches(run(new Search(words(false, "lazy", "cat"), top, false, false))));
        assertEquals(List.of(), matches(run(new Search(words(false, "QUICK"), top, false, false))));
        assertEquals(List.of("match plain.odt null"),
                     matches(run(new Search(words(true, "QUICK"), top, false, false))));
        // With no words, the pattern alone decides the match.
        assertEquals(List.of("match plain.odt null"), matches(run(new Search(
            new SearchCriteria(new String[0], Pattern.compile("qu.ck\\s+brown"), false), top, false, false))));
    }

    private static List<String> matches(final List<String> events) {
        return events.stream().filter(e -> e.startsWith("match")).toList();
    }

    @Test
    void subdirectoriesAndHiddenFilesOnlyWhenAsked() throws Exception {
        // A plain.odt copy inside .hidden and a text file containing the words test the
        // hidden-file flag and files that are not documents.
        Fixtures.copy("plain.odt", dir.resolve(".hidden"));
        Files.writeString(dir.resolve("note.txt"), "the lazy dog", StandardCharsets.UTF_8);
        // Third argument false: neither sub nor .hidden is entered. note.txt is examined but does
        // not match.
        final List<String> flat = run(new Search(words(true, "lazy"), dir.toFile(), false, true));
        assertEquals(List.of("match plain.odt null"), matches(flat));
        assertTrue(flat.contains("file note.txt") && !flat.contains("enter sub") && !flat.contains("enter .hidden"),
                   flat.toString());

        // Subdirectories on, hidden off: sub is entered but .hidden is not. With both flags on,
        // both plain.odt copies match.
        final List<String> deep = run(new Search(words(true, "fox"), dir.toFile(), true, false));
        assertEquals(List.of("match plain.odt null"), matches(deep));
        assertTrue(!deep.contains("enter .hidden"), deep.toString());

        assertEquals(2, matches(run(new Search(words(true, "fox"), dir.toFile(), true, true))).size());
    }

    @Test
    void cancelStopsTheSearchAndDropsTheQueuedOnes() throws Exception {
        // The first password request, for secret-aes.odt in sub, cancels the scan.
        // secret-blowfish.odt is never examined, the second queued search never enters the top
        // directory, and the queue ends empty with finished as the last event.
        final PasswordSupplier stopper = (file, attempt) -> {
            scanner.cancel();
            return null;
        };
        scanner.setPasswordSupplier(stopper);
        final List<String> seen = run(new Search(words(true, "dog"), dir.toFile(), true, false),
                                      new Search(words(true, "fox"), dir.toFile(), true, false));
        assertTrue(!seen.contains("file secret-blowfish.odt"), seen.toString());
        assertEquals(1, seen.stream().filter(e -> e.startsWith("enter " + dir.getFileName())).count());
        assertEquals("finished", seen.get(seen.size() - 1));
        assertEquals(0, queue.size());
    }

    @Test
    void decryptGivesTheTextOfAnEncryptedMatch() throws Exception {
        // decrypt returns the content bytes unlocked with the given password.
        final ODF odf = new ODF(dir.resolve("sub/secret-aes.odt").toFile());
        assertTrue(new String(scanner.decrypt(odf, "tiger"), StandardCharsets.UTF_8).contains("barks at midnight"));
        odf.close();
    }
}
