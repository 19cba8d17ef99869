import java.util.Vector;

/**
 * The model of one window: its rows, its file and its cursor. curY is the cursor row on screen,
 * vPosition the first row shown, so the cursor stands on text row vPosition + curY.
 */
public class Document {

	Vector data;
	String fileName;
	int curX;
	int curY;
	int vPosition;
	/** Horizontal scroll in pixels, kept by Work.paint. */
	int stringOffset;
	private int maxLines;

	public Document(Vector data, String fileName, int maxLines) {
		this.data = data;
		this.fileName = fileName;
		this.maxLines = maxLines;
	}

	public int globalY() {
		return vPosition + curY;
	}

	/**
	 * 0 gives the column, 1 the text row.
	 */
	public int getCursor(int i) {
		return i == 0 ? curX : globalY();
	}

	/**
	 * Puts the cursor at column x of text row y. The view scrolls only when row y is out of it.
	 */
	public void setCursor(int x, int y) {
		curX = x;
		if (y < vPosition) {
			vPosition = y;
		} else if (y >= vPosition + maxLines) {
			vPosition = y - maxLines + 1;
		}
		curY = y - vPosition;
	}

	// 0: left, 1: up, 2: right, 3: down
	public void moveCursor(int direction) {
		int y = globalY();
		if (direction == 0) {
			if (curX > 0) {
				curX--;
			} else if (y > 0) {
				setCursor(length(y - 1), y - 1);
			}
		} else if (direction == 2) {
			if (curX < length(y)) {
				curX++;
			} else if (y < data.size() - 1) {
				setCursor(0, y + 1);
			}
		} else if (direction == 1 && y > 0) {
			setCursor(Math.min(curX, length(y - 1)), y - 1);
		} else if (direction == 3 && y < data.size() - 1) {
			setCursor(Math.min(curX, length(y + 1)), y + 1);
		}
	}

	public void setMaxLines(int maxLines) {
		this.maxLines = maxLines;
		setCursor(curX, globalY());
	}

	private int length(int row) {
		return data.elementAt(row).toString().length();
	}
}
