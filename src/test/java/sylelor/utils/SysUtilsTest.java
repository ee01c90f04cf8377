/*
 * Exercises the static helpers of SysUtils against a JUnit temporary folder and a local HTTP
 * server, checking both their normal results and their failure values. Each test builds absolute
 * paths through p, so files land under the per-test root that the TemporaryFolder rule creates and
 * removes. The expectations fix the text conventions: readFile ends each line with a newline, and
 * downloads come back with CRLF or LF line ends depending on the overload. Error cases put a plain
 * file where a directory is needed, or pass a missing path, and expect false, null or an empty
 * string rather than an exception.
 */
package sylelor.utils;

import static org.junit.Assert.*;
import static sylelor.utils.SysUtils.*;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class SysUtilsTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Joins with a forward slash onto the rule's root, which exists only while a test method runs.
	 */
	private String p(String name) {
		return tmp.getRoot() + "/" + name;
	}

	@Test public void textFiles() {
		String f = p("d/e/t.txt");
		// The missing d/e directories are created on save, and the non-ASCII character must
		// survive the round trip.
		assertTrue(saveString("ä1\nb", f));
		assertEquals("ä1\nb\n", readFile(f));
		assertTrue(appendString("c", f));
		ArrayList<String> l = new ArrayList<>(List.of("old"));
		assertTrue(readText(l, f));
		// The expected "bc" shows the saved text had no final newline, so the appended "c" joins
		// the last line; readText also drops the list's earlier "old" entry.
		assertEquals(List.of("ä1", "bc"), l);
		saveString("x", f);
		assertEquals("x\n", readFile(f, true));
	}

	@Test public void textFileErrors() throws Exception {
		assertEquals("", readFile(p("none")));
		assertFalse(readText(new ArrayList<>(), p("none")));
		// A plain file named blk stands where a directory is needed, so both writes below must
		// return false instead of throwing.
		tmp.newFile("blk");
		assertFalse(saveString("a", p("blk/t.txt"), false));
		assertFalse(appendString("a", p("blk/t.txt")));
	}

	@Test public void fileOperations() {
		String a = p("a.txt"), b = p("b.txt");
		saveString("data", a);
		copyFile(a, b);
		assertEquals("data\n", readFile(b));
		// The backup takes the name with its extension replaced by bak, and the original name is
		// gone afterwards.
		assertTrue(bakFile(b));
		assertTrue(fileExists(p("b.bak")) && !fileExists(b));
		assertTrue(deleteFile(a));
		assertFalse(fileExists(a));
		// chkDir creates the parent chain n/m of the file path it is given.
		assertTrue(chkDir(p("n/m/f")) && directoryExists(p("n/m")));
		assertTrue(checkWriteableDir(p("n")));
		assertTrue(checkWriteableFile(p("n/m/f")));
		// The writability checks probe with a test.txt file and must remove it again in both
		// directories.
		assertFalse(fileExists(p("n/test.txt")) || fileExists(p("n/m/test.txt")));
	}

	@Test public void fileOperationErrors() throws Exception {
		tmp.newFile("nodot");
		// A name without an extension and a missing file both make bakFile fail.
		assertFalse(bakFile(p("nodot")) || bakFile(p("none.txt")));
		assertFalse(deleteFile(null) || deleteFile(p("none")) || fileExists(null));
		assertFalse(directoryExists(p("nodot")));
		// A bare name has no directory part, so there is nothing to create and chkDir succeeds.
		assertTrue(chkDir("bare.txt"));
		File cwdProbe = new File("test.txt"); // a folder in the way: the probe of the current directory fails
		assertTrue(cwdProbe.mkdir());
		// The finally block removes the blocking directory so later tests and runs in the working
		// directory are not affected.
		try {
			assertFalse(checkWriteableFile("bare.txt"));
		} finally {
			cwdProbe.delete();
		}
		assertFalse(checkWriteableDir(p("nodot")));
		// Copying a missing source must not throw; c.txt reads as empty whether or not it was
		// created.
		copyFile(p("none"), p("c.txt"));
		assertEquals("", readFile(p("c.txt")));
	}

	@Test public void pathAndNameHelpers() {
		assertEquals("c.txt", getFileName("/a/b/c.txt"));
		assertEquals("/a/b", getFileDir("/a/b/c.txt"));
		assertEquals("/a/c", removeFileExt("/a/c.txt"));
		assertEquals("txt", getFileExt("c.txt"));
		assertEquals("c.csv", changeFileExt("c.txt", "csv"));
		assertArrayEquals(new String[] {"x", "y"}, arrayToStrings(stringsToArray(new String[] {"x", "y"})));
	}

	@Test public void pathRules() {
		// The directory part ends at the last backslash, and the slash before it stays unchanged.
		assertEquals("C:\\x/y", getFileDir("C:\\x/y\\z.txt"));
		// With a backslash present, the name starts after the last backslash even though a slash
		// follows it.
		assertEquals("b/c", getFileName("a\\b/c"));
		assertEquals("", getFileDir("c.txt"));
		assertEquals("c", getFileName("c"));
		// Without a dot, getFileExt returns the whole name rather than an empty string.
		assertEquals("noext", getFileExt("noext"));
		assertEquals("noext", removeFileExt("noext"));
		// Only the last extension is replaced, and a leading dot in the new one is not doubled.
		assertEquals("a.b.d", changeFileExt("a.b.c", ".d"));
	}

	@Test public void numberedFileNames() {
		// The counter goes before the extension: a plain name gets (1), an existing (n) is
		// advanced, and names taken on disk are skipped, so with x(4) and x(5) present, x(3) leads
		// to x(6).
		assertEquals(p("x(1).txt"), createNumberedFileName(p("x.txt")));
		assertEquals(p("x(4).txt"), createNumberedFileName(p("x(3).txt")));
		saveString("", p("x(4).txt"));
		saveString("", p("x(5).txt"));
		assertEquals(p("x(6).txt"), createNumberedFileName(p("x(3).txt")));
		// A parenthesis holding a non-number stays part of the base name.
		assertEquals(p("x(b)(1).txt"), createNumberedFileName(p("x(b).txt")));
	}

	@Test public void downloads() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build the URL.
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/f", x -> {
			byte[] b = "l1\r\nä2".getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		s.start();
		try {
			String u = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
			// The one-argument form returns the body with CRLF line ends, including after the last
			// line.
			assertEquals("l1\r\nä2\r\n", downloadFile(u + "f"));
			assertTrue(downloadFile(u + "f", p("d/f.txt")));
			assertEquals("l1\nä2\n", readFile(p("d/f.txt")));
			assertTrue(downloadFromUrl(u + "f", p("e/g.txt")));
			assertEquals("l1\nä2\n", readFile(p("e/g.txt")));
			assertNull(downloadFile(u + "missing"));
			assertFalse(downloadFile(u + "missing", p("h.txt")));
			assertFalse(downloadFile("nope:x", p("h.txt")));
			saveString("kept", p("i.txt"));
			// A failed download must leave an existing target file untouched.
			assertFalse(downloadFromUrl(u + "missing", p("i.txt")));
			assertEquals("kept\n", readFile(p("i.txt")));
		} finally {
			s.stop(0);
		}
	}

	@Test public void backportAddSuppressed() {
		Throwable t = new Exception(), s = new Exception();
		SysUtilsBackport.addSuppressed(t, s);
		assertArrayEquals(new Throwable[] {s}, t.getSuppressed());
		// A null target and self-suppression are both ignored, so the count stays at one.
		SysUtilsBackport.addSuppressed(null, s);
		SysUtilsBackport.addSuppressed(t, t);
		assertEquals(1, t.getSuppressed().length);
	}
}
