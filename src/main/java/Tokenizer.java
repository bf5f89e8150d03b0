/**
 * Splits a string on one separator character. Empty tokens between two separators are kept;
 * a separator at the very end does not start another token.
 */
public class Tokenizer {

	/**
	 * The number of tokens in the string.
	 */
	public int count;

	private String text;
	private char separator;
	private int position;

	public Tokenizer(String text, char separator) {
		this.text = text;
		this.separator = separator;
		int length = text.length();
		if (length > 0 && text.charAt(length - 1) == separator) {
			length--;
		}
		count = text.length() > 0 ? 1 : 0;
		for (int i = 0; i < length; i++) {
			if (text.charAt(i) == separator) {
				count++;
			}
		}
	}

	/**
	 * Returns the next token, or null once every token has been read.
	 */
	public String nextToken() {
		if (position > text.length() || (position == text.length() && position > 0)) {
			return null;
		}
		int end = text.indexOf(separator, position);
		if (end < 0) {
			end = text.length();
		}
		String token = text.substring(position, end);
		position = end + 1;
		return token;
	}
}
