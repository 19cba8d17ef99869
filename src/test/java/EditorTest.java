import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

/**
 * Drives the editor in a headless MicroEmulator as a user does, one task a test, in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EditorTest {

	static File c;
	static Main main;

	@BeforeClass
	public static void startEmulator() throws Exception {
		File home = Files.createTempDirectory("editor").toFile();
		c = new File(home, ".microemulator/filesystem/c");
		new File(c, "docs").mkdirs();
		// Set before the emulator thread starts, so that its file system sits under the temp home
		// that c was built from.
		System.setProperty("user.home", home.getPath());
		System.setProperty("java.awt.headless", "true");
		new Thread(() -> org.microemu.app.Headless.main(new String[] { "--rms", "memory",
				"--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem",
				"Main" })).start();
		// Polls up to 400 × 25 ms, about 10 s, until the MIDlet exists and startApp has put the
		// browser on screen.
		for (int i = 0; i < 400 && (main == null || main.display == null
				|| main.display.getCurrent() == null); i++) {
			Thread.sleep(25);
			main = (Main) org.microemu.MIDletBridge.getCurrentMIDlet();
		}
	}

	/** Waits until the display shows something other than old. */
	static Displayable after(Displayable old) throws InterruptedException {
		// Gives up after about 4 s and returns whatever is current, so a stuck screen fails in the
		// caller's cast or assertion instead of hanging.
		for (int i = 0; i < 400 && main.display.getCurrent() == old; i++) {
			Thread.sleep(10);
		}
		return main.display.getCurrent();
	}

	/** Waits until the display shows d. */
	static void showing(Displayable d) throws InterruptedException {
		for (int i = 0; i < 400 && main.display.getCurrent() != d; i++) {
			Thread.sleep(10);
		}
	}

	static List browser() throws InterruptedException {
		// showFile builds a new List on every folder change, so main.files is read again after the
		// wait rather than kept.
		showing(main.files);
		return main.files;
	}

	static Displayable select(String row) throws InterruptedException {
		List list = browser();
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(row)) {
				// Main.commandAction reads the selected index, so the row must be selected before
				// the command is sent.
				list.setSelectedIndex(i, true);
				main.commandAction(List.SELECT_COMMAND, list);
				return after(list);
			}
		}
		throw new AssertionError(row + " not in " + list.getTitle());
	}

	/** Writes c/name and opens it from the file browser. */
	static TextEditor open(String name, String text) throws Exception {
		Files.write(new File(c, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
		// Only a folder list has a ".." row, so this climbs until the roots show.
		while (browser().getString(0).equals("..")) {
			select("..");
		}
		select("c/");
		assertTrue(select(name) instanceof Work);
		return main.editor;
	}

	/** Closes all windows and opens name in a fresh editor. */
	static TextEditor fresh(String name, String text) throws Exception {
		if (main.editor != null) {
			// closeAll nulls main.editor, so the open below builds a new TextEditor.
			main.editor.commandAction(main.editor.closeAll, main.editor.w);
		}
		return open(name, text);
	}

	/** Opens a fresh editor on a file of rows "row 0" .. "row n-1". */
	static TextEditor fresh(int n) throws Exception {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < n; i++) {
			// No trailing newline: Main.open turns a final "\n" into an extra empty row, as test02
			// shows.
			sb.append(i == 0 ? "" : "\n").append("row " + i);
		}
		return fresh("rows.txt", sb.toString());
	}

	/**
	 * Runs the action on the event thread, as the phone runs commands, so that what it returns is
	 * read before the next repaint clears a one-shot message.
	 */
	static <T> T onEventThread(Callable<T> action) throws Exception {
		FutureTask<T> task = new FutureTask<T>(action);
		main.display.callSerially(task);
		// Throws TimeoutException if the event thread has not run the task within 5 s.
		return task.get(5, TimeUnit.SECONDS);
	}

	static void paint(Work w) {
		// Paints into an off-screen image of the window's size; the test only checks that painting
		// throws nothing.
		w.paint(Image.createImage(w.getWidth(), w.getHeight()).getGraphics());
	}

	static Displayable key(TextEditor ed, int code) throws InterruptedException {
		showing(ed.w);
		// Waits for the window first, since a key pressed while another screen shows would not
		// reach it.
		ed.w.keyPressed(code);
		return after(ed.w);
	}

	static void ok(TextEditor ed, Displayable d) throws InterruptedException {
		ed.commandAction(ed.cmdOk, d);
		after(d);
	}

	@Test
	public void test01StartShowsTheRoots() throws Exception {
		assertEquals("c/", browser().getString(0));
	}

	@Test
	public void test02OpenFileThroughFolders() throws Exception {
		Files.write(new File(c, "a.txt").toPath(), "hello мир\r\nsecond\n".getBytes("UTF-8"));
		select("c/");
		select("docs/");
		select("..");
		Work w = (Work) select("a.txt");
		assertEquals("[hello мир, second, ]", w.doc.data.toString());
		assertEquals("file:///c/a.txt", w.doc.fileName);
		paint(w);
	}

	@Test
	public void test03MoveCursor() throws Exception {
		TextEditor ed = fresh(40);
		Document d = ed.w.doc;
		// The test expects -3 to move to the last row, 39, at column 6, the length of "row 39".
		ed.w.keyPressed(-3);
		assertEquals("wraps to the end", 39, d.globalY());
		assertEquals(6, d.curX);
		ed.w.keyPressed(-4);
		assertEquals(0, d.globalY());
		assertEquals(0, d.curX);
		ed.w.keyPressed(Canvas.KEY_NUM6);
		ed.w.keyPressed(Canvas.KEY_NUM6);
		assertEquals(22, d.globalY());
		// Row 22 lies below the first screen, so setCursor scrolls it onto the bottom screen row:
		// vPosition = y - maxLines + 1.
		assertEquals(22 - Work.maxLines + 1, d.vPosition);
		ed.w.keyPressed(Canvas.KEY_NUM4);
		assertEquals(11, d.globalY());
		ed.w.keyPressed(Canvas.KEY_NUM3);
		assertEquals(39, d.globalY());
		ed.w.keyPressed(Canvas.KEY_NUM1);
		// Every term is non-negative, so a zero sum means column, screen row and first row shown
		// are all 0.
		assertEquals(0, d.vPosition + d.curX + d.curY);
		paint(ed.w);
	}

	@Test
	public void test04EditLine() throws Exception {
		TextEditor ed = fresh(3);
		ed.w.keyPressed(-2);
		TextBox tb = (TextBox) key(ed, Canvas.KEY_NUM5);
		assertEquals("row 1", tb.getString());
		tb.setString("changed");
		ok(ed, tb);
		assertEquals("changed", ed.w.doc.data.elementAt(1));
		// 7 is the length of "changed": after OK the cursor stands at the row's end.
		assertEquals(7, ed.w.doc.curX);
		tb = (TextBox) key(ed, -5);
		tb.setString("dropped");
		ed.commandAction(ed.cmdBack, tb);
		assertEquals("changed", ed.w.doc.data.elementAt(1));
	}

	@Test
	public void test05Search() throws Exception {
		TextEditor ed = fresh(30);
		Form f = (Form) key(ed, Canvas.KEY_NUM8);
		// Upper-case "ROW 2" still finds row 2, so the test expects search to ignore case.
		ed.tfEdit1.setString("ROW 2");
		ok(ed, f);
		assertEquals(2, ed.w.doc.globalY());
		ed.w.keyPressed(Canvas.KEY_NUM9);
		assertEquals(20, ed.w.doc.globalY());
		f = (Form) key(ed, Canvas.KEY_NUM8);
		ed.tfEdit1.setString("row 1");
		((ChoiceGroup) f.get(1)).setSelectedIndex(1, true);
		ok(ed, f);
		assertEquals("searches up", 19, ed.w.doc.globalY());
		Form none = (Form) key(ed, Canvas.KEY_NUM8);
		ed.tfEdit1.setString("none");
		assertFalse("not found", onEventThread(() -> {
			ed.commandAction(ed.cmdOk, none);
			return ed.found;
		}));
		assertEquals(19, ed.w.doc.globalY());
	}

	@Test
	public void test06Replace() throws Exception {
		TextEditor ed = fresh(12);
		ed.w.keyPressed(-2);
		Form f = (Form) key(ed, Canvas.KEY_NUM7);
		ed.tfEdit1.setString("1");
		ed.tfEdit2.setString("one");
		// Rows 1, 10 and 11 hold one, one and two "1"s, so four replacements, including rows after
		// the cursor.
		assertEquals(4, (int) onEventThread(() -> {
			ed.commandAction(ed.cmdOk, f);
			return ed.w.count;
		}));
		assertEquals("[row 0, row one, row 2, row 3, row 4, row 5, row 6, row 7, row 8, row 9, "
				+ "row one0, row oneone]", ed.w.doc.data.toString());
		Form none = (Form) key(ed, Canvas.KEY_NUM7);
		ed.tfEdit1.setString("Row");
		// Unlike search, replace matches case exactly, so "Row" is not found.
		assertFalse("case-sensitive", onEventThread(() -> {
			ed.commandAction(ed.cmdOk, none);
			return ed.found;
		}));
	}

	@Test
	public void test07GoToRow() throws Exception {
		TextEditor ed = fresh(30);
		Form f = (Form) key(ed, Canvas.KEY_NUM0);
		// 29 is the last row index of a 30-row file; 30 is out of range and leaves the cursor on
		// row 25.
		assertEquals("Максимум строк(29)", ed.tfEdit1.getLabel());
		ed.tfEdit1.setString("25");
		ok(ed, f);
		assertEquals(25, ed.w.doc.globalY());
		f = (Form) key(ed, Canvas.KEY_NUM0);
		ed.tfEdit1.setString("30");
		ok(ed, f);
		assertEquals(25, ed.w.doc.globalY());
	}

	@Test
	public void test08TranslateFailureClosesConnection() throws Exception {
		// The proxy answers a 500 and then expects the editor to close the socket, so read returns
		// -1.
		try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", "" + proxy.getLocalPort());
			TextEditor ed = fresh("ru.txt", "добрый день");
			// The file has one row, so the expected landing row is row 0.
			ed.w.keyPressed(Canvas.KEY_NUM3);
			Form f = (Form) key(ed, Canvas.KEY_NUM2);
			ok(ed, f);
			try (Socket s = proxy.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				// Reads request headers up to the blank line that ends them.
				while (!in.readLine().isEmpty()) {
				}
				s.getOutputStream().write("HTTP/1.1 500 Error\r\nContent-Length: 3\r\n\r\nabc".getBytes());
				// Times out while the editor keeps the connection open.
				s.setSoTimeout(2000);
				assertEquals(-1, in.read());
			}
		}
	}

	@Test
	public void test08TranslateLine() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// getQuery decodes %XX escapes but not "+", so the expected query keeps URLEncode's
			// "+" for the space. Any other query is answered with "?".
			byte[] reply = ("{\"responseData\": {\"translatedText\":\""
					+ (ex.getRequestURI().getQuery().equals("v=1.0&q=добрый+день&langpair=ru|en")
							? "good day" : "?")
					+ "\"}, \"responseDetails\": null, \"responseStatus\": 200}").getBytes("UTF-8");
			ex.sendResponseHeaders(200, reply.length);
			OutputStream out = ex.getResponseBody();
			out.write(reply);
			out.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		try {
			TextEditor ed = fresh("ru.txt", "добрый день");
			ed.w.keyPressed(Canvas.KEY_NUM3);
			Form f = (Form) key(ed, Canvas.KEY_NUM2);
			((ChoiceGroup) f.get(1)).setSelectedIndex(2, true);
			ok(ed, f);
			TextEditor.Google g = (TextEditor.Google) main.display.getCurrent();
			// The reply arrives on another thread, so this polls the form's title until the result
			// title shows.
			for (int i = 0; i < 400 && !"Результат".equals(g.getTitle()); i++) {
				Thread.sleep(10);
			}
			assertEquals("good day", ((StringItem) g.get(g.size() - 1)).getText());
			g.commandAction(g.ok, g);
			TextBox tb = (TextBox) after(g);
			g.commandAction(g.replace, tb);
			assertEquals("good day", ed.w.doc.data.elementAt(0));
			paint(ed.w);
		} finally {
			// Frees the port even when an assertion fails; the proxy properties stay set for later
			// tests.
			server.stop(0);
		}
	}

	@Test
	public void test09Windows() throws Exception {
		TextEditor ed = fresh(3);
		List windows = (List) key(ed, -6);
		ed.commandAction(ed.create, windows);
		assertSame(ed, open("b.txt", "bee"));
		assertEquals("bee", ed.w.doc.data.elementAt(0));
		windows = (List) key(ed, -6);
		// With two windows the list holds 5 rows; the test expects row 1 to be b.txt's path and
		// row 3 to describe the rows.txt window.
		assertEquals(5, windows.size());
		assertEquals("file:///c/b.txt", windows.getString(1));
		windows.setSelectedIndex(3, true);
		ed.commandAction(ed.info, windows);
		Form info = (Form) after(windows);
		String text = ((StringItem) info.get(0)).getText();
		assertTrue(text, text.startsWith("Сохранить путь:file:///c/rows.txt"));
		assertTrue(text, text.contains(Main.EDITOR.name));
		ed.commandAction(ed.cmdBack, info);
		assertSame(windows, after(info));
		ed.commandAction(ed.open, windows);
		assertSame(ed.w, after(windows));
		assertEquals("row 0", ed.w.doc.data.elementAt(0));
	}

	@Test
	public void test10Save() throws Exception {
		TextEditor ed = fresh("save.txt", "old\nтекст");
		// Changes the row in the model directly, so only write decides what reaches the file.
		ed.w.doc.data.setElementAt("новый", 0);
		List windows = (List) key(ed, -6);
		assertTrue("shows the message", onEventThread(() -> {
			ed.commandAction(ed.save, windows);
			return Work.success;
		}));
		// write joins rows with "\n" and adds none at the end, so the file holds exactly the two
		// rows.
		assertEquals("новый\nтекст",
				new String(Files.readAllBytes(new File(c, "save.txt").toPath()), "UTF-8"));
	}

	@Test
	public void test10SaveErrorShowsAlert() throws Exception {
		TextEditor ed = fresh(2);
		// The folder "gone" does not exist, so the test expects write to fail into its catch,
		// which clears Work.success and shows an Alert.
		ed.w.doc.fileName = "file:///c/gone/x.txt";
		List windows = (List) key(ed, -6);
		ed.commandAction(ed.save, windows);
		assertTrue(after(windows) instanceof javax.microedition.lcdui.Alert);
		assertFalse(Work.success);
	}

	@Test
	public void test11CloseWindow() throws Exception {
		TextEditor ed = fresh(2);
		List windows = (List) key(ed, -6);
		ed.commandAction(ed.create, windows);
		open("b.txt", "bee");
		windows = (List) key(ed, -6);
		windows.setSelectedIndex(3, true);
		ed.commandAction(ed.info, windows);
		Displayable info = after(windows);
		ed.commandAction(ed.cmdBack, info);
		ed.commandAction(ed.close, after(info));
		assertEquals(1, ed.w.getDocCount());
		// Main.closeWork keeps one plugin record per window, so records and windows both drop to
		// 1.
		assertEquals(1, Main.plugin.size());
		assertEquals("row 0", ed.w.doc.data.elementAt(0));
		windows = (List) key(ed, -6);
		ed.commandAction(ed.close, windows);
		// Closing the only window leaves it open, as closeWork keeps the last record.
		assertEquals("the last window stays", 1, ed.w.getDocCount());
	}

	@Test
	public void test12CloseAll() throws Exception {
		TextEditor ed = fresh(2);
		List windows = (List) key(ed, -6);
		ed.commandAction(ed.closeAll, windows);
		// closeAll cleared main.editor and every plugin record, so opening builds a new editor
		// with one window.
		assertNotSame(ed, open("b.txt", "bee"));
		assertEquals(1, main.editor.w.getDocCount());
		assertEquals(1, Main.plugin.size());
	}
}
