package util;

/** Joins the parts of a text that is then hashed or shown (code + salt + key, id + separator + name). */
public class PinHasher {

	/**
	 * This is plain concatenation with no separator; a null part is joined as the text "null".
	 */
	public static String hash(String first, String second, String third) {
		return first + second + third;
	}
}
