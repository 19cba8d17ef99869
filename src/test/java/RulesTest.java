/*
 * Checks Document, Utils.replace and URLEncode directly, without the emulator, by tracing known
 * inputs through them.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/**
 * The rules the editor rests on: the cursor's moves and scrolling, the replace count, the encoding
 * of the translation request.
 */
public class RulesTest {

	static Document doc(int maxLines, String... rows) {
		Vector data = new Vector();
		for (int i = 0; i < rows.length; i++) {
			data.addElement(rows[i]);
		}
		// The cursor starts at column 0 of row 0 with vPosition 0, the int defaults.
		return new Document(data, "file:///c/t.txt", maxLines);
	}

	static void assertCursor(Document d, int x, int y, int vPosition) {
		assertEquals("column", x, d.getCursor(0));
		assertEquals("row", y, d.getCursor(1));
		assertEquals("first row shown", vPosition, d.vPosition);
	}

	@Test
	public void movesCrossLineEndsAndStopAtTheEdges() {
		Document d = doc(10, "abc", "", "abcdef");
		// At row 0, column 0, up and left have nowhere to go and change nothing.
		d.moveCursor(1);
		d.moveCursor(0);
		assertCursor(d, 0, 0, 0);
		d.moveCursor(2);
		d.moveCursor(2);
		d.moveCursor(2);
		// The fourth right move passes the end of "abc" and wraps to column 0 of row 1.
		d.moveCursor(2);
		assertCursor(d, 0, 1, 0);
		d.moveCursor(0);
		assertCursor(d, 3, 0, 0);
		d.moveCursor(3);
		// Moving down from column 3 into the empty row clamps the column to 0.
		assertCursor(d, 0, 1, 0);
		d.setCursor(5, 2);
		d.moveCursor(1);
		d.moveCursor(3);
		assertCursor(d, 0, 2, 0);
		d.setCursor(6, 2);
		d.moveCursor(3);
		d.moveCursor(2);
		assertCursor(d, 6, 2, 0);
		d.setCursor(6, 2);
		d.moveCursor(1);
		d.moveCursor(1);
		assertCursor(d, 0, 0, 0);
	}

	@Test
	public void viewScrollsOnlyWhenTheCursorLeavesIt() {
		Document d = doc(3, "0", "1", "2", "3", "4", "5", "6");
		d.moveCursor(3);
		d.moveCursor(3);
		assertCursor(d, 0, 2, 0);
		d.moveCursor(3);
		// maxLines is 3, so row 3 scrolls the view by one and the cursor sits on screen row 2.
		assertCursor(d, 0, 3, 1);
		assertEquals(2, d.curY);
		d.setCursor(0, 2);
		assertCursor(d, 0, 2, 1);
		d.setCursor(1, 6);
		// Row 6 is past rows 1..3, so vPosition becomes 6 - 3 + 1 = 4.
		assertCursor(d, 1, 6, 4);
		d.moveCursor(1);
		d.moveCursor(1);
		d.moveCursor(1);
		assertCursor(d, 1, 3, 3);
		assertEquals(0, d.curY);
		d.setCursor(0, 0);
		assertCursor(d, 0, 0, 0);
		d.setCursor(0, 2);
		d.setMaxLines(2);
		// Two rows tall, row 2 is out of rows 0..1, so vPosition becomes 1.
		assertCursor(d, 0, 2, 1);
		assertEquals(1, d.curY);
	}

	@Test
	public void replaceCountsEveryOccurrenceLeftToRight() {
		// After a match the search resumes past it, so matches never overlap: "aaa" gives one.
		assertEquals("Xa", Utils.replace("aaa", "aa", "X"));
		assertEquals(1, Utils.replaceCount);
		assertEquals("aa-aa", Utils.replace("a-a", "a", "aa"));
		assertEquals(2, Utils.replaceCount);
		assertEquals("none", Utils.replace("none", "x", "y"));
		assertEquals(0, Utils.replaceCount);
	}

	@Test
	public void encodesUtf8BytesAndKeepsTheSafeCharacters() {
		// Space becomes "+", "\n" is padded to "%0A", and each UTF-8 byte of ё and 你 is escaped in
		// upper-case hex.
		assertEquals("aZ09-_.*+%7E%2F%26%0A%D1%91%E4%BD%A0",
				URLEncode.encode("aZ09-_.* ~/&\nё你"));
	}
}
