/*
 * Runs the compressor window end to end. Each test opens a fresh MainFrame in a temporary home and
 * points the shared MainFrame.mainConfig at temporary input and output folders. It writes source
 * files, clicks Start and polls the button text until it reads Start again. Then it checks the
 * output folder, the fileCount label and the log area. Settings are edited straight in mainConfig
 * before each click.
 */
package rj.ui.compress;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs go through the window's Start button, with the jars that the build copies into target/lib
 * and stubs/ first on PATH (both set by the pom).
 */
public class CompressTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private MainFrame frame;
	private File in, out;

	@Before
	public void open() throws Exception {
		// start copies the shipped config.xml into this home, so every test begins from the same
		// settings.
		frame = MainFrameTest.start(tmp.newFolder("home"));
		in = tmp.newFolder("in");
		// out is not created here, so missingCompressorJarWritesNothing can show that a failed run
		// never made it.
		out = new File(tmp.getRoot(), "out");
		set("INPUTFILE", "INDIR", in.getPath());
		set("INPUTFILE", "OUTDIR", out.getPath());
	}

	@After
	public void close() throws Exception {
		MainFrameTest.close(frame);
	}

	/**
	 * Changes the shared in-memory config entry directly, without going through the window's
	 * fields.
	 */
	private void set(String key, String innerKey, String value) {
		MainFrame.mainConfig.getContent(key).saveValue(innerKey, value);
	}

	private File write(File dir, String name, String text) throws Exception {
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
		return file;
	}

	private String read(String name) throws Exception {
		return Files.readString(new File(out, name).toPath());
	}

	private void clickStart() throws Exception {
		// invokeAndWait returns once the click handler has run on the event thread; the run itself
		// may still be going.
		EventQueue.invokeAndWait(() -> frame.btnStart.doClick());
	}

	private void waitFor(String buttonText) throws Exception {
		// Polls every 100 ms for up to 600 tries, about a minute, after which the assert fails
		// with the last text seen.
		for (int i = 0; i < 600 && !frame.btnStart.getText().equals(buttonText); i++)
			Thread.sleep(100);
		assertEquals(buttonText, frame.btnStart.getText());
	}

	private void run() throws Exception {
		clickStart();
		waitFor("Start");
	}

	@Test
	public void runCompressesIntoMirroredFolderAndCopiesImages() throws Exception {
		write(in, "a.js", "/* note */\nvar total = first +\n    second;\n");
		write(in, "sub/b.css", "/* note */\nbody {\n    color: red;\n}\n");
		write(in, "c.html", "<html>\n  <body>\n    <!-- note -->\n    <p>Hi</p>\n  </body>\n</html>\n");
		write(in, "d.php", "<html>\n  <body>\n    <?php echo 1;   ?>\n  </body>\n</html>\n");
		// A PNG signature followed by a few extra bytes; with IMG set to 1 the file must arrive
		// unchanged byte for byte.
		byte[] png = { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 1, 2 };
		Files.write(new File(in, "e.png").toPath(), png);
		set("INPUTOPT", "IMG", "1");

		run();

		// All five files, the image included, count toward the progress label.
		assertEquals(" Processing:5/5", frame.fileCount.getText());
		assertEquals("var total=first+second;", read("a.js"));
		assertEquals("body{color:red}", read("sub/b.css"));
		// HTML comments are dropped and whitespace runs collapse to one space, while the PHP block
		// in d.php keeps its inner spaces.
		assertEquals("<html> <body> <p>Hi</p> </body> </html>", read("c.html"));
		assertEquals("<html> <body> <?php echo 1;   ?> </body> </html>", read("d.php"));
		assertArrayEquals(png, Files.readAllBytes(new File(out, "e.png").toPath()));
		// Images are copied by an XCOPY command, which the log records.
		assertTrue(frame.jTextArea.getText().contains("Executing:XCOPY /Y "));
	}

	@Test
	public void ignoredUncheckedDeeperAndUnchangedFilesAreLeftOut() throws Exception {
		write(in, "a.js", "var a = 1;");
		write(in, "c.html", "<p>c</p>");
		write(in, "sub/b.css", "b { }");
		write(in, "sub/deep/d.css", "d { color: red; }");
		set("INPUTFILE", "IGNFIL", write(tmp.getRoot(), "ignore.txt", "/SUB/*.css\n\nc.html\n").getPath());
		set("INPUTOPT", "JS", "0");

		run();

		assertEquals(" Processing:1/1", frame.fileCount.getText());
		assertEquals("d{color:red}", read("sub/deep/d.css"));
		assertFalse(new File(out, "a.js").exists());
		assertFalse(new File(out, "c.html").exists());
		assertFalse(new File(out, "sub/b.css").exists());

		// A second run over unchanged sources logs the file as not modified and processes nothing.
		run();
		assertTrue(frame.jTextArea.getText().contains("*File is not modified: " + new File(in, "sub/deep/d.css")));
		assertEquals(" Zero files to process", frame.fileCount.getText());

		set("INPUTOPT", "ALL", "0");
		// With ALL set to 0 even the new sub/e.css is not processed.
		write(in, "sub/e.css", "e { }");
		run();
		assertEquals(" Zero files to process", frame.fileCount.getText());
	}

	@Test
	public void sameFolderWritesMinBesideSourceAndRunsBatchFiles() throws Exception {
		set("INPUTFILE", "OUTDIR", in.getPath());
		// When the output folder equals the input folder, a run writes name.min.ext beside each
		// source.
		write(in, "a.js", "var first = 1;\n");
		write(in, "b.min.js", "var second = 2;\n");
		File pre = new File(tmp.getRoot(), "pre.mark"), post = new File(tmp.getRoot(), "post.mark");
		set("INPUTFILE", "PREBAT", write(tmp.getRoot(), "pre.bat", "echo pre > " + pre).getPath());
		set("INPUTFILE", "POSTBAT", write(tmp.getRoot(), "post.bat", "echo post > " + post).getPath());

		run();

		assertEquals("var first=1;", Files.readString(new File(in, "a.min.js").toPath()));
		// No b.min.min.js is produced, so a file already named .min is not minified again.
		assertFalse(new File(in, "b.min.min.js").exists());
		// Both batch files ran, each leaving its marker file behind.
		assertTrue(pre.exists());
		assertTrue(post.exists());
	}

	@Test
	public void missingCompressorJarWritesNothing() throws Exception {
		write(in, "a.js", "var a = 1;");
		File missing = new File(tmp.getRoot(), "missing.jar");
		set("INPUTFILE", "YUIJAR", missing.getPath());

		run();

		// A missing jar is reported in the label with its path, and the output folder is never
		// created.
		assertEquals(" Unable to find the core file:" + missing, frame.fileCount.getText());
		assertFalse(out.exists());
	}

	@Test
	public void stopEndsRunBeforeLastFile() throws Exception {
		for (int i = 1; i <= 4; i++)
			write(in, "f" + i + ".js", "var value" + i + " = " + i + ";");

		clickStart();
		// Waits up to 30 s, 600 tries of 50 ms, for processing to begin before the second click.
		for (int i = 0; i < 600 && !frame.fileCount.getText().startsWith(" Processing:"); i++)
			Thread.sleep(50);
		clickStart();
		// A click during a run shows Wait until the run actually stops.
		assertEquals("Wait", frame.btnStart.getText());
		waitFor("Start");

		// Fewer than four outputs shows the stop took effect before the last file.
		assertTrue(out.list().length < 4);
	}
}
