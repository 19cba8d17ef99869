import java.io.UnsupportedEncodingException;

/**
 * Encodes a query value as a form does: the UTF-8 bytes, percent-encoded, with letters, digits
 * and "-_.*" as they are and space as "+".
 */
public class URLEncode {

	public static String encode(String s) {
		byte[] bytes;
		try {
			bytes = s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bytes = s.getBytes();
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			int c = bytes[i] & 0xff;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| "-_.*".indexOf(c) > -1) {
				sb.append((char) c);
			} else if (c == ' ') {
				sb.append('+');
			} else {
				sb.append(c < 16 ? "%0" : "%").append(Integer.toHexString(c).toUpperCase());
			}
		}
		return sb.toString();
	}
}
