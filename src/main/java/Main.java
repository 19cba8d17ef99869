import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: a file browser over the phone's file system that opens text files in the editor
 * and saves them back.
 */
public class Main extends MIDlet implements CommandListener {

	/** The plugin record of every open window, in window order. */
	static Plugins plugin = new Plugins();
	static final PluginInfo EDITOR = new PluginInfo("Текстовый редактор",
			"Правка текстовых файлов по строкам");
	Display display;
	PluginInfo[] des;
	TextEditor editor;
	/** The folder the browser shows, as a file URL; null shows the roots. */
	String dir;
	List files;

	protected void startApp() {
		if (display == null) {
			display = Display.getDisplay(this);
			showFile();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void showFile() {
		files = new List(dir == null ? "Файлы" : dir, List.IMPLICIT);
		files.setCommandListener(this);
		try {
			Enumeration e;
			if (dir == null) {
				e = FileSystemRegistry.listRoots();
			} else {
				files.append("..", null);
				FileConnection fc = (FileConnection) Connector.open(dir, Connector.READ);
				e = fc.list();
				fc.close();
			}
			while (e.hasMoreElements()) {
				files.append(e.nextElement().toString(), null);
			}
			display.setCurrent(files);
		} catch (IOException ex) {
			error(ex, files);
		}
	}

	public void commandAction(Command c, Displayable d) {
		String name = files.getString(files.getSelectedIndex());
		if (name.equals("..")) {
			int i = dir.lastIndexOf('/', dir.length() - 2);
			dir = i < "file:///".length() ? null : dir.substring(0, i + 1);
			showFile();
		} else if (name.endsWith("/")) {
			dir = (dir == null ? "file:///" : dir) + name;
			showFile();
		} else {
			open(dir + name);
		}
	}

	/**
	 * Reads the file as UTF-8 rows and shows it in the editor, as a new window if one is open.
	 */
	private void open(String url) {
		Vector rows = new Vector();
		try {
			FileConnection fc = (FileConnection) Connector.open(url, Connector.READ);
			InputStream in = fc.openInputStream();
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			int ch;
			while ((ch = in.read()) != -1) {
				bs.write(ch);
			}
			in.close();
			fc.close();
			String text = new String(bs.toByteArray(), "UTF-8");
			int from = 0;
			int i;
			do {
				i = text.indexOf('\n', from);
				String row = text.substring(from, i == -1 ? text.length() : i);
				rows.addElement(row.endsWith("\r") ? row.substring(0, row.length() - 1) : row);
				from = i + 1;
			} while (i != -1);
		} catch (IOException ex) {
			error(ex, files);
			return;
		}
		plugin.addElement(EDITOR);
		if (editor == null) {
			editor = new TextEditor(this, rows, url);
		} else {
			Work w = editor.w;
			w.createDocument(rows, url);
			w.addDocument(w.doc);
			editor.showMenu(TextEditor.MENU_WORK);
		}
	}

	/**
	 * Writes the current window's rows to its file as UTF-8, joined by "\n".
	 */
	public void write() {
		Document doc = editor.w.doc;
		try {
			FileConnection fc = (FileConnection) Connector.open(doc.fileName,
					Connector.READ_WRITE);
			if (fc.exists()) {
				fc.truncate(0);
			} else {
				fc.create();
			}
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < doc.data.size(); i++) {
				sb.append(i == 0 ? "" : "\n").append(doc.data.elementAt(i).toString());
			}
			OutputStream out = fc.openOutputStream();
			out.write(sb.toString().getBytes("UTF-8"));
			out.close();
			fc.close();
			editor.showMenu(TextEditor.MENU_WORK);
		} catch (IOException ex) {
			Work.success = false;
			error(ex, editor.w);
		}
	}

	/**
	 * Drops window i's plugin record. Like Work.closeDocument, it keeps the last one.
	 */
	public void closeWork(int i) {
		if (plugin.size() > 1) {
			plugin.removeElementAt(i);
		}
	}

	public void closeAll() {
		editor = null;
		plugin.removeAllElements();
	}

	private void error(IOException ex, Displayable next) {
		display.setCurrent(new Alert("Ошибка", ex.toString(), null, AlertType.ERROR), next);
	}
}
