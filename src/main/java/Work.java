/*
 * Canvas that draws the current Document and turns key presses into cursor moves or TextEditor
 * dialogs. paint fills text rows from vPosition and keeps the cursor visible horizontally through
 * stringOffset. It then draws a line-number gutter, a scrollbar, a status line and a cursor bar,
 * and finally shows one-shot messages and clears them. docs holds the open documents and index the
 * selected one; doc is the one drawn, reloaded from docs by setDocument. maxLines comes from the
 * screen height in sizeChanged and is pushed into doc.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Work extends Canvas {

	/**
	 * Number of text rows that fit on screen, one row fewer than the height allows, leaving room
	 * for the status bar. It is static and so shared by all instances.
	 */
	public static int maxLines;
	private Font font;
	int count = 0;
	int index = 0;
	private TextEditor editor;
	Document doc;
	Vector docs;
	public static boolean success = false;

	public Work(TextEditor editor, Vector data, String filename) {
		this.editor = editor;
		docs = new Vector();
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		doc = new Document(data, filename, maxLines);
		// This must follow creation of doc, because sizeChanged calls doc.setMaxLines. The
		// Document was built with whatever maxLines held before.
		sizeChanged(getWidth(), getHeight());
		docs.addElement(doc);
	}

	protected void paint(Graphics g) {
		Document d = doc;
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0xd8ebf5);
		// Highlights the cursor's screen row; curY is relative to the visible window, not to the
		// document.
		g.fillRect(0, d.curY * font.getHeight(), getWidth(), font.getHeight() + 1);
		g.setFont(font);
		int gutterWidth = font.stringWidth(Integer.toString(d.data.size())) + 8;
		// Keeps the cursor inside the visible text width. With width 240, gutter 20 and the cursor
		// at pixel 250 and offset 0, 250 > 208, so the offset becomes 250 - 240 + 20 + 12 = 42. A
		// cursor left of the offset pulls the offset back to it.
		if (font.substringWidth(d.data.elementAt(d.globalY()).toString(), 0,
				d.curX) > d.stringOffset + getWidth() - gutterWidth - 12) {
			d.stringOffset = font
					.substringWidth(d.data.elementAt(d.globalY()).toString(), 0,
							d.curX) - getWidth() + gutterWidth + 12;
		} else if (font
				.substringWidth(d.data.elementAt(d.globalY()).toString(), 0,
						d.curX) < d.stringOffset) {
			d.stringOffset = font.substringWidth(d.data.elementAt(d.globalY())
					.toString(), 0, d.curX);
		}
		g.setColor(0x000000);
		for (int i = 0; d.data.size() > i + d.vPosition && i < maxLines; i++) {
			g.drawString(d.data.elementAt(i + d.vPosition).toString(), gutterWidth
					- d.stringOffset + 1, i * font.getHeight() + 1, Graphics.TOP
					| Graphics.LEFT);
		}
		// The gutter is drawn after the text so it covers any text scrolled left into it.
		g.setColor(0xe0e0e0);
		g.fillRect(0, 0, gutterWidth, getHeight());
		g.setColor(0x000000);
		for (int i = 0; d.data.size() > i + d.vPosition && i < maxLines; i++) {
			g.drawString((i + d.vPosition) + " ", gutterWidth, i * font.getHeight() + 1,
					Graphics.TOP | Graphics.RIGHT);
		}
		final int textHeight = getHeight() - font.getHeight();
		// A scrollbar appears only when there are more rows than fit on screen, which also keeps
		// the divisor below above zero.
		if (d.data.size() > maxLines) {
			g.setColor(0xc8c8c8);
			g.fillRect(getWidth() - 3, 0, 3, textHeight);
			g.setColor(0x000000);
			// Thumb height shrinks in proportion. With textHeight 300, 100 rows and maxLines 20 it is
			// 300 - 300*80/100 = 60, and its top is 240*vPosition/80.
			final int thumbHeight = textHeight - textHeight
					* (d.data.size() - maxLines) / d.data.size();
			g.fillRect(getWidth() - 3, (textHeight - thumbHeight) * d.vPosition
					/ (d.data.size() - maxLines), 3, thumbHeight);
		}
		g.setColor(0x00aff0);
		g.fillRect(0, getHeight() - font.getHeight(), getWidth(),
				font.getHeight());
		g.setColor(0x000000);
		g.drawString("Строка:" + d.globalY() + "; Столбец:" + d.curX, 1, getHeight(),
				Graphics.LEFT | Graphics.BOTTOM);
		g.setColor(0xff0000);
		// Draws the cursor as a vertical line at the pixel width of the text before curX, shifted
		// by the gutter and the horizontal scroll.
		g.drawLine(font.substringWidth(d.data.elementAt(d.globalY()).toString(),
				0, d.curX)
				+ gutterWidth - d.stringOffset, d.curY * font.getHeight(), font
				.substringWidth(d.data.elementAt(d.globalY()).toString(), 0,
						d.curX)
				+ gutterWidth - d.stringOffset, (d.curY * font.getHeight())
				+ font.getHeight());
		// count, found and success are one-shot flags. They are reset while painting, so each
		// message shows on one frame only.
		if (count > 0) {
			String str = "Заменено:" + count + "Раз";
			count = 0; 
			g.setColor(0xdfffff);
			g.fillRect(gutterWidth, 0, font.stringWidth(str) + 3, font.getHeight() + 1);
			g.setColor(0x0000ff);
			g.drawString(str, gutterWidth + 1, 3, Graphics.LEFT | Graphics.TOP);
		}
		if (editor.found == false) {
			editor.found = true;
			String str = "Не найдено:" + TextEditor.buf;
			g.setColor(0xdfffff);
			g.fillRect(gutterWidth, 0, font.stringWidth(str) + 4, font.getHeight() + 1);
			g.setColor(0x0000ff);
			g.drawString(str, gutterWidth + 1, 3, Graphics.LEFT | Graphics.TOP);
		}
		if (success) {
			success = false;
			String str = "Успешно сохранено!";
			g.setColor(0xdfffff);
			g.fillRect(gutterWidth, 0, font.stringWidth(str) + 3, font.getHeight() + 1);
			g.setColor(0x0000ff);
			g.drawString(str, 2 + gutterWidth, 3, Graphics.LEFT | Graphics.TOP);
		}
	}

	// -1..-4: arrow keys up/down/left/right, -5 and -10: fire, -6: soft key
	protected void keyPressed(int code) { 
		// Up and down step by rows; left at the very start wraps to the end of the last row, and
		// right at the very end wraps to row 0, column 0.
		if (code == -1) {
			doc.moveCursor(1);
		} else if (code == -3) {
			if (doc.globalY() == 0 && doc.curX == 0) {
				doc.setCursor(
						doc.data.elementAt(doc.data.size() - 1).toString().length(),
						doc.data.size() - 1);
			} else {
				doc.moveCursor(0);
			}
		} else if (code == -4) {
			if (doc.globalY() == doc.data.size() - 1
					&& doc.curX == doc.data.elementAt(doc.data.size() - 1).toString()
							.length()) {
				doc.setCursor(0, 0);
			} else {
				doc.moveCursor(2);
			}
		} else if (code == -2) {
			doc.moveCursor(3);
		} else if (code == KEY_NUM1) {
			doc.setCursor(0, 0);
		} else if (code == KEY_NUM2) {
			editor.showMenu(TextEditor.MENU_GOOGLE);
		} else if (code == KEY_NUM3) {
			doc.setCursor(
					doc.data.elementAt(doc.data.size() - 1).toString().length(),
					doc.data.size() - 1);
		} else if (code == KEY_NUM4) {
			// Keys 4 and 6 repeat the single-row move 11 times to page up or down.
			for (int i = 0; i < 11; i++) {
				doc.moveCursor(1);
			}
		} else if (code == KEY_NUM6) {
			for (int i = 0; i < 11; i++) {
				doc.moveCursor(3);
			}
		} else if (code == KEY_NUM7) {
			editor.showMenu(TextEditor.MENU_REPLACE);
		} else if (code == KEY_NUM8) {
			editor.showMenu(TextEditor.MENU_SEARCH);
		} else if (editor.canSearchAgain && code == KEY_NUM9) {
			editor.search(doc.globalY() + 1, TextEditor.buf);
		} else if (code == KEY_NUM0) {
			editor.showMenu(TextEditor.MENU_GOTO);
		} else if (code == -5 || code == KEY_NUM5 || code == -10) {
			editor.showMenu(TextEditor.MENU_LINE);
		} else if (code == -6) {
			editor.showMenu(TextEditor.MENU_WINDOWS);
		}
		// Every key repaints, so a move or a cleared flag shows at once.
		repaint();
	}

	/**
	 * Replaces only the displayed document; docs and index are left unchanged.
	 */
	public void createDocument(Vector data, String filename) {
		doc = new Document(data, filename, maxLines);
	}

	protected void keyRepeated(int code) {
		// Holding a key repeats its action through keyPressed.
		keyPressed(code);
	}

	protected void sizeChanged(int width, int height) {
		super.sizeChanged(width, height);
		setFullScreenMode(true);
		// A height of 320 with a 16 px font gives 20 - 1 = 19 text rows.
		maxLines = getHeight() / font.getHeight() - 1;
		doc.setMaxLines(maxLines);
	}

	public boolean openDocument(int i) {
		if (i < docs.size()) {
			index = i;
			return true;
		}
		return false;
	}

	public void addDocument(Document doc) {
		docs.addElement(doc);
		index = docs.size() - 1;
	}

	/**
	 * The last remaining document is never removed. If index falls past the end, it moves back
	 * one, so closing entry 2 of 3 selects entry 1. doc is then reloaded from docs.
	 */
	public void closeDocument() {
		if (docs.size() != 1) {
			docs.removeElementAt(index);
		}
		if (index >= docs.size()) {
			index--;
		}
		setDocument();
	}

	public int getDocCount() {
		return docs.size();
	}

	public void setDocument() {
		doc = getDocument(index);
	}

	public void setDocument(int i) {
		doc = getDocument(i);
	}

	public Document getDocument() {
		return (Document) docs.elementAt(index);
	}

	/**
	 * This also sets index, so setDocument(i) changes the selection as well as doc.
	 */
	public Document getDocument(int i) {
		index = i;
		return (Document) docs.elementAt(i);
	}

	/**
	 * Names are returned in docs order, matching the window list from its fourth entry.
	 */
	public String[] getDocumentNames() {
		String names[] = new String[docs.size()];
		for (int i = 0; i < docs.size(); i++) {
			names[i] = ((Document) docs.elementAt(i)).fileName;
		}
		return names;
	}
}
