/*
 * Tests the compressor window's settings and supplies start, close and find helpers that
 * CompressTest shares. start launches the app through main with a temporary user.home and returns
 * a displayable MainFrame. close removes the path fields' focus listeners and then disposes the
 * window. find walks the component tree depth first. The single test checks the loaded settings
 * and that focus loss and checkbox clicks are saved to config.xml. It also checks that Clear
 * resets the log and label, and that a cancelled file chooser leaves the path unchanged.
 */
package rj.ui.compress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.simpleframework.xml.core.Persister;

import rj.server.config.ServerConfig;

public class MainFrameTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private MainFrame frame;

	/**
	 * Starts the window through main() with user.home at the folder home, holding the shipped
	 * config.xml.
	 */
	static MainFrame start(File home) throws Exception {
		File dir = new File(home, "RCubeCompressor");
		dir.mkdirs();
		// Files.copy without a replace option throws if config.xml already exists, so each home
		// folder must be fresh.
		Files.copy(MainFrameTest.class.getResourceAsStream("/config.xml"), new File(dir, "config.xml").toPath());
		// user.home is set before main, so the window reads and saves its config.xml under this
		// home.
		System.setProperty("user.home", home.getPath());
		MainFrame.main(new String[0]);
		List<MainFrame> started = new ArrayList<>();
		// Disposed frames from earlier tests still appear in getFrames but are no longer
		// displayable, so only displayable ones are kept and the last in the list is returned.
		EventQueue.invokeAndWait(() -> {
			for (Frame f : Frame.getFrames())
				if (f instanceof MainFrame && f.isDisplayable())
					started.add((MainFrame) f);
		});
		return started.get(started.size() - 1);
	}

	@After
	public void close() throws Exception {
		close(frame);
	}

	/**
	 * A path field saves its text into the shared mainConfig, and to the user.home of that moment,
	 * when it loses focus, which can come after its window has gone and the next test has started.
	 */
	static void close(MainFrame frame) throws Exception {
		EventQueue.invokeAndWait(() -> {
			for (JTextField field : find(frame, JTextField.class, new ArrayList<>()))
				for (FocusListener listener : field.getFocusListeners())
					field.removeFocusListener(listener);
			frame.dispose();
		});
	}

	/**
	 * Searches depth first in component order, so the list indexes used in the test follow the
	 * layout order; found is filled and also returned.
	 */
	static <T extends Component> List<T> find(Container parent, Class<T> type, List<T> found) {
		for (Component c : parent.getComponents()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			// A matching component is still searched if it is a container, so nested matches are
			// also collected.
			if (c instanceof Container)
				find((Container) c, type, found);
		}
		return found;
	}

	@Test
	public void windowShowsSettingsSavesChangesAndClears() throws Exception {
		frame = start(tmp.getRoot());
		EventQueue.invokeAndWait(() -> {
			List<JTextField> fields = find(frame, JTextField.class, new ArrayList<>());
			List<JCheckBox> boxes = find(frame, JCheckBox.class, new ArrayList<>());
			// The jar paths come from the shipped config.xml; the first checkbox starts selected
			// and the fifth cleared.
			assertEquals("target/lib/yuicompressor-2.4.8.jar", fields.get(2).getText());
			assertEquals("target/lib/htmlcompressor-1.5.2.jar", fields.get(3).getText());
			assertTrue(boxes.get(0).isSelected());
			assertFalse(boxes.get(4).isSelected());

			fields.get(0).setText("/some/input");
			// Calling focusLost directly triggers the same save as a real focus change, without
			// the window needing focus.
			for (FocusListener l : fields.get(0).getFocusListeners())
				l.focusLost(new FocusEvent(fields.get(0), FocusEvent.FOCUS_LOST));
			boxes.get(4).doClick();

			// The label is given a value first, so the check below shows that Clear resets it.
			frame.fileCount.setText(" Processing:1/1");
			for (JButton b : find(frame, JButton.class, new ArrayList<>()))
				if (b.getText().equals("Clear"))
					b.doClick();
			assertEquals("", frame.jTextArea.getText());
			assertEquals(" Status:", frame.fileCount.getText());
		});
		// Reading the file from disk confirms both changes were written, not just kept in memory.
		ServerConfig saved = new Persister().read(ServerConfig.class, new File(tmp.getRoot(), "RCubeCompressor/config.xml"));
		assertEquals("/some/input", saved.getContent("INPUTFILE", "INDIR"));
		assertEquals("1", saved.getContent("INPUTOPT", "IMG"));

		// A file highlighted in the chooser and then cancelled changes neither the field nor the file.
		CountDownLatch browsed = new CountDownLatch(1);
		// The chooser's dialog keeps doClick from returning until it closes, so the click is
		// queued with invokeLater and the latch marks its return.
		EventQueue.invokeLater(() -> {
			find(frame, JButton.class, new ArrayList<>()).get(0).doClick();
			browsed.countDown();
		});
		List<JFileChooser> choosers = new ArrayList<>();
		// Polls for up to 10 s; with no chooser, get(0) below fails the test.
		for (int i = 0; choosers.isEmpty() && i < 100; i++) {
			Thread.sleep(100);
			// Only showing windows other than the frame are searched, since the chooser sits in
			// its own dialog.
			for (Window w : Window.getWindows())
				if (w.isShowing() && w != frame)
					find(w, JFileChooser.class, choosers);
		}
		// This runs on the event thread while the chooser's dialog is still open, driving it as a
		// user would.
		EventQueue.invokeAndWait(() -> {
			choosers.get(0).setSelectedFile(tmp.getRoot());
			choosers.get(0).cancelSelection();
		});
		// Waiting on the latch ensures the browse handler has finished before the field and file
		// are checked.
		browsed.await();
		EventQueue.invokeAndWait(() -> assertEquals("/some/input", find(frame, JTextField.class, new ArrayList<>()).get(0).getText()));
		saved = new Persister().read(ServerConfig.class, new File(tmp.getRoot(), "RCubeCompressor/config.xml"));
		assertEquals("/some/input", saved.getContent("INPUTFILE", "INDIR"));
	}
}
