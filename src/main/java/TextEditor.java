/*
 * Drives the editor's dialogs around the Work canvas. showMenu stores the active screen in menu
 * and builds its form, and commandAction uses that value to decide what OK does: go to a row,
 * search, replace, edit a line or translate. Search and replace walk the rows of w.doc.data from
 * the cursor row, upward, downward or from the top. They leave their results in found,
 * canSearchAgain, buf and w.count, which Work's paint and key handler read. Window commands
 * switch, close or describe documents held by Work. The inner Google form fetches a translation on
 * its own thread and can write it into the current row.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class TextEditor implements CommandListener {

	public static final int MENU_GOTO = -1;
	public static final int MENU_LINE = 0;
	public static final int MENU_SEARCH = 1;
	public static final int MENU_REPLACE = 3;
	public static final int MENU_WORK = 4;
	public static final int MENU_GOOGLE = 5;
	public static final int MENU_WINDOWS = 6;
	public static final int MENU_PLUGIN = 7;
	/**
	 * Shared across screens: it holds the lowercased search term that key 9 repeats and the "not
	 * found" message shows, and it also holds the translation text from Google.
	 */
	static String buf = "";
	/**
	 * Id of the screen last shown by showMenu. commandAction reads it to decide what cmdOk means,
	 * and cmdBack reads it to tell the info form apart.
	 */
	int menu;
	int pluginIndex;
	List windowList;
	TextField tfEdit1, tfEdit2;
	TextBox tb;
	Command
			cmdBack = new Command("Назад", Command.BACK, 99),
			cmdOk = new Command("OK", Command.OK, 0),
			cmdClear = new Command("Пусто", Command.SCREEN, 0),
			open = new Command("Открыть", Command.OK, 0),
			create = new Command("Открыть", Command.SCREEN, 0),
			info = new Command("Инфо об окнах", Command.SCREEN, 0),
			close = new Command("Закрыть окно", Command.SCREEN, 0),
			closeAll = new Command("Закрыть все", Command.SCREEN, 0),
			save = new Command("Сохранить", Command.SCREEN, 0);
	/**
	 * Rebuilt by each of the search, replace and Google forms. Its index means a direction (down,
	 * up, from start) or a language pair, depending on which form created it.
	 */
	private ChoiceGroup cgSearchVar;
	private Display display;
	public Work w;
	Main main;
	/**
	 * Read and reset by Work.paint: false shows "not found" on the next frame only.
	 */
	public boolean found = true;
	public boolean canSearchAgain = false;
	/**
	 * Builds the canvas over the given rows and shows it at once.
	 */
	public TextEditor(Main main, Vector v, String filename) {
		this.main = main;
		display = main.display;
		w = new Work(this, v, filename);
		showMenu(MENU_WORK);
	} 

	/**
	 * Case-insensitive search downward from row x. found set to false makes the next paint show
	 * "not found" once; canSearchAgain enables repeating the search with key 9.
	 */
	public void search(int x, String value) {
		found = false;
		canSearchAgain = false;
		// Work passes the row below the cursor, so repeating with key 9 finds the next match
		// further down. value is buf, already lowercased, but it is lowered again here.
		for (int i = x; i < w.doc.data.size(); i++) {
			if (w.doc.data.elementAt(i).toString().toLowerCase().indexOf(value.toLowerCase()) > -1) {
				found = true;
				canSearchAgain = true;
				// A hit puts the cursor at column 0 of the matching row.
				w.doc.setCursor(0, i);
				break;
			}
		}
		showMenu(MENU_WORK);
	}

	/**
	 * Overwrites one row of the current document in place; id must be a valid row index.
	 */
	private void setLine(int id, String value) {
		w.doc.data.setElementAt(value, id);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == cmdOk) {
			// menu selects which form's OK was pressed, since every form shares cmdOk.
			switch (menu) {
			case MENU_GOOGLE:
				new Google(tfEdit1.getString());
				break;
			case MENU_GOTO:
				try {
					// Text that does not parse as a number, or a number outside 0..size-1 (0..49
					// for 50 rows), is ignored, and the canvas returns either way.
					int value = Integer.parseInt(tfEdit1.getString());
					if (value >= 0 && value < w.doc.data.size()) {
						w.doc.setCursor(0, value);
					}
				} catch (Exception ex) {
				}
				showMenu(MENU_WORK);
				tfEdit1 = null;
				break;
			case MENU_REPLACE:
				// Unlike search, matching here is case-sensitive. Every matching row from the
				// start point in the chosen direction is rewritten, and the cursor ends on the
				// last row changed.
				int replaced = 0;
				found = false;
				// An empty search string ends the loop at once, so nothing is replaced and
				// found stays false.
				for (int i = (cgSearchVar.getSelectedIndex() == 2) ? 0
						: w.doc.getCursor(1); i < w.doc.data.size()
						&& i > -1 && tfEdit1.getString().length() != 0; i = (cgSearchVar
						.getSelectedIndex() == 1) ? i - 1 : i + 1) {

					String row = w.doc.data.elementAt(i).toString();
					if (row.indexOf(tfEdit1.getString()) > -1) {
						found = true;
						setLine(i, Utils.replace(row,
								tfEdit1.getString(), tfEdit2.getString()));
						// Utils.replaceCount is summed after each Utils.replace call. w.count then
						// shows the total once on the next paint.
						replaced = replaced + Utils.replaceCount;
						w.doc.setCursor(0, i);
					}
				}				
				w.count = replaced; 
				showMenu(MENU_WORK);
				tfEdit1 = null;
				tfEdit2 = null;
				break;
			case MENU_SEARCH:
				found = false;
				canSearchAgain = false;
				// Index 2 starts at row 0, index 1 steps upward from the cursor row, and anything
				// else steps downward. The loop stops at either end of the document.
				for (int i = (cgSearchVar.getSelectedIndex() == 2) ? 0 : w.doc
						.getCursor(1); i < w.doc.data.size() && i > -1
						&& tfEdit1.getString().length() != 0; i = (cgSearchVar
						.getSelectedIndex() == 1) ? i - 1
						: i + 1) {
					// Kept in buf so key 9 can repeat the search through search() and the "not
					// found" banner can name the term.
					buf = tfEdit1.getString().toLowerCase();
					if (w.doc.data.elementAt(i).toString().toLowerCase()
							.indexOf(buf) > -1) {
						found = true;
						canSearchAgain = true;
						w.doc.setCursor(0, i);
						break;
					}
				}
				showMenu(MENU_WORK);
				tfEdit1 = null;
				break;
			case MENU_LINE:
				// Replaces the cursor's row with the TextBox text and moves the cursor to the end
				// of that row.
				setLine(w.doc.globalY(), tb.getString());
				w.doc.setCursor(w.doc.data.elementAt(w.doc.globalY()).toString()
						.length(), w.doc.globalY());
				showMenu(MENU_WORK);
				tb = null;
				break;
			default:
				break;
			}
		} else if (c == open) {
			int x = windowList.getSelectedIndex();
			// The first three list entries are the header, the current file name and a separator.
			// Entry 3 onward map to docs index 0 onward, and picks above that are ignored.
			if (x >= 3) {
				x = x - 3;
				w.openDocument(x);
				w.setDocument(x);
				showMenu(MENU_WORK);
			}
		} else if (c == close) {
			// main gets w.index before closeDocument runs, because closeDocument may change index.
			main.closeWork(w.index);
			w.closeDocument();
			showMenu(MENU_WORK);
		} else if (c == create) {
			main.showFile();
		} else if (c == info) {
			int x = windowList.getSelectedIndex();
			if (x >= 3) {
				pluginIndex = x - 3;
				showMenu(MENU_PLUGIN);
			}
		} else if (c == closeAll) {
			main.closeAll();
			main.showFile();
		} else if (c == save) {
			Work.success = true;
			main.write();
		} else if (c == cmdBack) {
			// Back from the info form returns to the still-built window list instead of the
			// canvas.
			if (menu == MENU_PLUGIN) {
				menu = MENU_WINDOWS;
				display.setCurrent(windowList);
				return;
			}
			showMenu(MENU_WORK);
			tfEdit1 = null;
			tfEdit2 = null;
			tb = null;
		} else if (c == cmdClear) {
			tfEdit1.setString("");
		}
	}

	/**
	 * The menu is recorded first so the next command is handled for this screen. The Google, goto,
	 * search, replace and line screens each replace tfEdit1, tfEdit2, cgSearchVar or tb, so only
	 * the fields of the screen last built hold values.
	 */
	public void showMenu(int menu2) {
		menu = menu2;
		switch (menu) {
		case MENU_GOOGLE:
			Form googleForm = new Form("Перевод Google");
			// The form is prefilled with the cursor's row. The three language choices map by index
			// to the language pairs built in translate.
			String value = w.doc.data.elementAt(w.doc.globalY()).toString();
			tfEdit1 = new TextField("Перевод:", value, 100000,
					TextField.ANY);
			googleForm.append(tfEdit1);
			cgSearchVar = new ChoiceGroup("Язык", ChoiceGroup.EXCLUSIVE);
			cgSearchVar.append("English> Chinese", null);
			cgSearchVar.append("Chinese> English", null);
			cgSearchVar.append("Russian> English", null);
			googleForm.append(cgSearchVar);
			googleForm.addCommand(cmdOk);
			googleForm.addCommand(cmdClear);
			googleForm.addCommand(cmdBack);
			googleForm.setCommandListener(this);
			display.setCurrent(googleForm);
			break;
		case MENU_GOTO: 
			Form gotoForm = new Form("Перейти");
			// The label shows the highest valid row, size - 1.
			tfEdit1 = new TextField("Максимум строк("
					+ (w.doc.data.size() - 1) + ")", "", 10,
					TextField.NUMERIC);
			gotoForm.append(tfEdit1);
			gotoForm.addCommand(cmdOk);
			gotoForm.addCommand(cmdBack);
			gotoForm.setCommandListener(this);
			display.setCurrent(gotoForm);
			break;
		case MENU_WORK:
			display.setCurrent(w);
			// Returning to the canvas drops the window list and line box so later screens build
			// fresh ones.
			windowList = null;
			tb = null;
			break;
		case MENU_WINDOWS:
			windowList = new List("Окна", List.IMPLICIT);
			windowList.setSelectCommand(open);
			windowList.addCommand(save);
			windowList.addCommand(create);
			windowList.addCommand(info);
			windowList.addCommand(close);
			windowList.addCommand(closeAll);
			windowList.addCommand(cmdBack);
			windowList.append("Текущее окно;", null);
			// The three fixed rows here are what the open and info handlers subtract.
			windowList.append(w.getDocument().fileName, null);
			windowList.append("------", null);
			String[] names = w.getDocumentNames();
			for (int i = 0; i < names.length; i++) {
				windowList.append(names[i], null);
			}
			windowList.setCommandListener(this);
			display.setCurrent(windowList);
			break;
		case MENU_PLUGIN:
			Form infoForm = new Form("");
			infoForm.addCommand(cmdBack);
			// main.des is refreshed before the entry at pluginIndex is read, which must be within
			// both the names array and main.des.
			main.des = Main.plugin.getDes();
			infoForm.setCommandListener(this);
			infoForm.append("Сохранить путь:" + w.getDocumentNames()[pluginIndex]
					+ "Используемые плагины:" + main.des[pluginIndex].name
					+ "Описание плагина:" + main.des[pluginIndex].des);
			display.setCurrent(infoForm);
			break;
		case MENU_REPLACE:
			Form replaceForm = new Form("Замена");
			// Creating TextFields
			tfEdit1 = new TextField("Искать символы", "", 100,
					TextField.ANY);
			replaceForm.append(tfEdit1);
			tfEdit2 = new TextField("Заменить на", "", 100, TextField.ANY);
			replaceForm.append(tfEdit2);
			cgSearchVar = new ChoiceGroup("Путь", ChoiceGroup.EXCLUSIVE);
			cgSearchVar.append("Вниз", null);
			cgSearchVar.append("Вверх", null);
			cgSearchVar.append("С начала", null);
			replaceForm.append(cgSearchVar);
			replaceForm.addCommand(cmdOk);
			replaceForm.addCommand(cmdBack);
			replaceForm.setCommandListener(this);
			display.setCurrent(replaceForm);
			break;
		case MENU_SEARCH:
			Form searchForm = new Form("Поиск");
			tfEdit1 = new TextField("Искать символы", "", 100,
					TextField.ANY);
			searchForm.append(tfEdit1);
			cgSearchVar = new ChoiceGroup("Путь", ChoiceGroup.EXCLUSIVE);
			cgSearchVar.append("Вниз", null);
			cgSearchVar.append("Вверх", null);
			cgSearchVar.append("С начала", null);
			searchForm.append(cgSearchVar);
			searchForm.addCommand(cmdOk);
			searchForm.addCommand(cmdBack);
			searchForm.setCommandListener(this);
			display.setCurrent(searchForm);
			break;
		case MENU_LINE: 
			String line = w.doc.data.elementAt(w.doc.globalY()).toString();
			// The TextBox allows up to 50000 characters for a single row.
			tb = new TextBox("Изменить строку", line, 50000, TextField.ANY);
			tb.addCommand(cmdOk);
			tb.addCommand(cmdBack);
			tb.setCommandListener(this);
			display.setCurrent(tb);
			break;
		default:
			break;
		}
	}

	/**
	 * Built by the Google form's OK: it shows itself, then translates on a new thread so the UI
	 * stays responsive, leaving the result in TextEditor.buf.
	 */
	class Google extends Form implements Runnable, CommandListener { 
		String text;
		Command 
		ok = new Command("OK", Command.OK, 1), 
		replace = new Command("Замена", Command.OK, 1), 
		back = new Command("Назад", Command.BACK, 1);
		TextBox tb;
		Google(String text) {
			super("Google");
			this.text = text;
			addCommand(ok);
			addCommand(back); 
			setCommandListener(this);
			// The form is shown before the thread starts, so the title changes in run are visible.
			display.setCurrent(this);
			new Thread(this).start();
		}

		public void commandAction(Command c, Displayable d) {
			if (c == back) {
				// Back rebuilds the Google form from the current row and discards the last result.
				showMenu(MENU_GOOGLE);
				buf = "";
			} else if (c == ok) {
				// Shows buf in an editable box so the result can be adjusted before it is written
				// into the row.
				tb = new TextBox("", buf, 5000, TextField.ANY);
				tb.addCommand(back);
				tb.addCommand(replace);
				tb.setCommandListener(this);
				display.setCurrent(tb);
			} else if (c == replace) {
				// Writes the box's text into the cursor's row and places the cursor after its last
				// character.
				setLine(w.doc.globalY(), tb.getString());
				w.doc.setCursor(tb.getString().length(), w.doc.globalY());
				showMenu(MENU_WORK);
			}
		}

		public void run() {
			setTitle("Перевести ...");
			translate(text);
			setTitle("Результат");
		}

		private void translate(String str) {
			HttpConnection c = null;
			InputStream instr = null;
			try {
				c = (HttpConnection) Connector
						.open("http://ajax.googleapis.com/ajax/services/language/translate?v=1.0&q="
								+ URLEncode.encode(str)
								+ (cgSearchVar.getSelectedIndex() == 0 ? "&langpair=en%7czh-CN"
										: (cgSearchVar.getSelectedIndex() == 1) ? "&langpair=zh-CN%7cen"
												: "&langpair=ru%7cen"));
				c.setRequestMethod(HttpConnection.GET);
				instr = c.openInputStream();
				java.io.ByteArrayOutputStream bs = new java.io.ByteArrayOutputStream();
				int ch;
				// The whole reply is read one byte at a time, then decoded as UTF-8, so multibyte
				// characters survive.
				while ((ch = instr.read()) != -1) {
					bs.write(ch);
				}
				String res = new String(bs.toByteArray(), "UTF-8");
				if (res.indexOf("translatedText") != -1) {
					// the translated text starts at a fixed offset of the reply
					TextEditor.buf = res.substring(36, res.indexOf("},", 36) - 1);

					append(str);
					append("Перевести как:");
				}
				append(TextEditor.buf);
				bs.close();
			} catch (Exception er) {
				// Any failure clears buf so OK shows an empty box, and the error text appears on
				// the form.
				TextEditor.buf = "";
				append("Ошибка: " + er);
			} finally {
				// Stream and connection are closed if opened, and errors while closing are
				// ignored.
				try {
					if (instr != null) {
						instr.close();
					}
					if (c != null) {
						c.close();
					}
				} catch (Exception er) {
				}
			}
		}
	}
}
