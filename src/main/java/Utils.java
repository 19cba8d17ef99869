/**
 * String helpers that CLDC's String lacks.
 */
public class Utils {

	/** How many occurrences the last replace call replaced. */
	public static int replaceCount;

	/**
	 * Replaces every occurrence of find in s, left to right.
	 */
	public static String replace(String s, String find, String with) {
		StringBuffer sb = new StringBuffer();
		replaceCount = 0;
		int from = 0;
		int i;
		while ((i = s.indexOf(find, from)) > -1) {
			sb.append(s.substring(from, i)).append(with);
			from = i + find.length();
			replaceCount++;
		}
		return sb.append(s.substring(from)).toString();
	}
}
