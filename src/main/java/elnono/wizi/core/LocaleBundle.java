/*
 * Loads UI label strings from a properties resource chosen by the device locale and returns them
 * by key. loadSystemLocale reads the locale property, and loadLocale opens the most specific
 * matching file. loadProperties then parses that file line by line, using readLine, isContinued
 * and unescape, into the messages table. getLabel loads the table on first use if needed and
 * removes {n} placeholders from the stored text through formatArg.
 */
package elnono.wizi.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public final class LocaleBundle {

	public static LocaleBundle instance;

	private Hashtable messages;

	/**
	 * Shared by every instance and kept between readLine calls, so a "\r\n" split across two calls
	 * counts as one line end.
	 */
	private static boolean afterCr = false;

	public LocaleBundle() {
	}

	public final boolean loadSystemLocale() {
		String locale = System.getProperty("microedition.locale");
		return this.loadLocale(locale);
	}

	private boolean loadLocale(String locale) {
		final String PROP_PATH_PREFIX = "/res/uilabels.properties";
		
		InputStream is = null;
		try {
			// Tries the full locale first, then its first two letters, then the base file. "en-US"
			// looks for /res/uilabels_en_US.properties, then /res/uilabels_en.properties, then
			// /res/uilabels.properties. A null or one-character locale goes straight to the base
			// file.
			if (locale != null) {
				if (locale.length() > 1) {
					int i = PROP_PATH_PREFIX.lastIndexOf('.');
					String prefix = PROP_PATH_PREFIX.substring(0, i);
					String suffix = PROP_PATH_PREFIX.substring(i);
					locale = locale.replace('-', '_');
					is = getClass().getResourceAsStream(
							prefix + '_' + locale + suffix);
					if (is == null) {
						is = getClass().getResourceAsStream(
								prefix + '_' + locale.substring(0, 2) + suffix);
					}
				}
			}

			if (is == null) {
				is = getClass().getResourceAsStream(PROP_PATH_PREFIX);
			}

			if (is == null) {
				this.formatArg("", new Object[] { "No messages found" });
				return false;
			}

			// The table is replaced before parsing, so a read error partway through leaves the
			// entries parsed so far, and the method returns false.
			messages = new Hashtable();
			loadProperties(is);
			return true;
		} catch (Exception pce) {
			this.formatArg("", new Object[] { pce.getMessage() });
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
		}
		return false;
	}

	/**
	 * Returns "" when no file can be loaded or the key is missing.
	 */
	public final String getLabel(final String key) {

		if (messages == null) {
			if (!loadSystemLocale()) {
				return "";
			}
		}

		StringBuffer sb = new StringBuffer();
		String tmp = (String) messages.get(key);
		if (tmp == null) {
			return "";
		}

		final int length = tmp.length();
		int placeholderMark = -1;
		int lastMark = 0;
		int count = 0;

		// Only braces at nesting depth one form a placeholder. The text before the brace is
		// copied, and the placeholder is replaced by formatArg with no arguments, which yields "".
		// So "Hi {0}!" becomes "Hi !".
		for (int i = 0; i < length; i++) {

			if (tmp.charAt(i) == '{' && ++count == 1) {
				placeholderMark = i;
				sb.append(tmp.substring(lastMark, i));
				lastMark = i;
			}

			if (tmp.charAt(i) == '}') {
				if (count == 1) {
					sb.append(formatArg(tmp.substring(placeholderMark + 1, i), null));
					placeholderMark = -1;
					lastMark = i + 1;
				}
				count--;
			}
		}

		// An unclosed brace drops everything from that brace to the end.
		if (count > 0) {
			sb.append(formatArg(tmp.substring(placeholderMark + 1), null));
		} else {
			sb.append(tmp.substring(lastMark));
		}

		return sb.toString();
	}

 /**
  * Each logical line follows the usual properties syntax. Leading whitespace is skipped, and a '#'
  * or '!' starts a comment. The key ends at the first unescaped '=', ':' or whitespace, and one
  * '=' or ':' together with the whitespace around it is skipped. "greeting = Hello" gives key
  * "greeting" and value "Hello", while "flag" alone gives value "".
  */
 private synchronized void loadProperties(InputStream propertiesStream)
			throws IOException {
		
		final String whiteSpaceChars = " \t\r\n\f";
		final String keyValueSeparators = "=: \t\r\n\f";
		final String strictKeyValueSeparators = "=:";

		InputStreamReader strReader = new InputStreamReader(
				propertiesStream);

		String line;

		while ((line = readLine(strReader)) != null) {
			String rstr = line;

			if (rstr.length() > 0) {
				int len = rstr.length(), keyStart, keyEnd;
				int valueStart;

				for (keyStart = 0; (keyStart < len)
						&& (whiteSpaceChars.indexOf(rstr.charAt(keyStart)) != -1); keyStart++) {
					;
				}

				if (keyStart == len) {
					continue;
				}
				if ((rstr.charAt(keyStart) == '#')
						|| (rstr.charAt(keyStart) == '!')) {
					continue;
				}
				// A line ending in an odd number of backslashes continues on the next line
				while (isContinued(rstr)) {
					line = readLine(strReader);
					if (line == null) {
						line = "";
					}
					String nextLine = line;
					// Drops the trailing backslash and appends the next line without its leading
					// whitespace. If there is no next line, nothing is added.
					rstr = rstr.substring(0, len - 1);
					int startIndx;
					for (startIndx = 0; startIndx < nextLine.length(); startIndx++) {
						if (whiteSpaceChars.indexOf(nextLine
								.charAt(startIndx)) == -1) {
							break;
						}
					}
					nextLine = new String(nextLine.substring(startIndx,
							nextLine.length()));

					rstr = new String(rstr.concat(nextLine));
					len = rstr.length();
				}

				for (keyEnd = keyStart; (keyEnd < len); keyEnd++) {
					char c = rstr.charAt(keyEnd);
					// A backslash makes the next character part of the key, so in "a\=b=c" the key
					// is "a\=b", which unescape later turns into "a=b".
					if (c == '\\') {
						keyEnd++;
					} else {
						if (keyValueSeparators.indexOf(c) != -1) {
							break;
						}
					}
				}

				for (valueStart = keyEnd; (valueStart < len); valueStart++) {
					if (whiteSpaceChars.indexOf(rstr.charAt(valueStart)) == -1) {
						break;
					}
				}

				if (valueStart < len) {
					if (strictKeyValueSeparators.indexOf(rstr
							.charAt(valueStart)) != -1) {
						valueStart++;
					}
				}

				for (; (valueStart < len); valueStart++) {
					if (whiteSpaceChars.indexOf(rstr.charAt(valueStart)) == -1) {
						break;
					}

				}

				String strKey = rstr.substring(keyStart, keyEnd);
				String strValue = keyEnd < len ? rstr.substring(valueStart, len) : "";

				strKey = unescape(strKey);
				strValue = unescape(strValue);

				messages.put(strKey, strValue);
			}
		}
	}

	/**
	 * Counts the backslashes at the end of the line. One or three means a continuation, while two
	 * stand for a literal backslash.
	 */
	private static boolean isContinued(String line) {
		int slashCount = 0;
		int index = line.length() - 1;

		while ((index >= 0) && (line.charAt(index--) == '\\')) {
			slashCount++;
		}
		if ((slashCount % 2) == 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * "\r\n", '\r' or '\n' ends a line: a '\n' right after the '\r' that ended the last line is
	 * skipped. Returns null only at end of stream with nothing read.
	 */
	private static String readLine(InputStreamReader strReader)
			throws IOException {
		StringBuffer inputline = new StringBuffer("");

		int ch;

		while ((ch = strReader.read()) != -1) {
			if (afterCr && ch == '\n' && inputline.length() == 0) {
				afterCr = false;
			} else if ((ch == '\r') || (ch == '\n')) {
				afterCr = ch == '\r';
				return inputline.toString();
			} else {
				inputline.append((char) ch);
			}

		}

		if (inputline.length() > 0) {
			return inputline.toString();
		}

		else {
			return null;
		}
	}

	private static String unescape(String strValue) {
		int len = strValue.length();

		StringBuffer outBuffer = new StringBuffer(len);

		for (int x = 0; x < len;) {
			char aChar = strValue.charAt(x++);
			if (aChar == '\\') {
				aChar = strValue.charAt(x++);
				if (aChar == 'u') {
					int value = 0;
					for (int i = 0; i < 4; i++) {
						aChar = strValue.charAt(x++);
						switch (aChar) {
						case '0':
						case '1':
						case '2':
						case '3':
						case '4':
						case '5':
						case '6':
						case '7':
						case '8':
						case '9':
							value = (value << 4) + aChar - '0';
							break;
						case 'a':
						case 'b':
						case 'c':
						case 'd':
						case 'e':
						case 'f':
							value = (value << 4) + 10 + aChar - 'a';
							break;
						case 'A':
						case 'B':
						case 'C':
						case 'D':
						case 'E':
						case 'F':
							value = (value << 4) + 10 + aChar - 'A';
							break;
						default:
							return "";
						}

					}
					outBuffer.append((char) value);
				} else {
					if (aChar == 't') {
						aChar = '\t';
					} else if (aChar == 'r') {
						aChar = '\r';
					} else if (aChar == 'n') {
						aChar = '\n';
					} else if (aChar == 'f') {
						aChar = '\f';
					}
					outBuffer.append(aChar);
				}
			} else {
				outBuffer.append(aChar);
			}
		}
		return outBuffer.toString();
	}

	/**
	 * Parses arg as an index into args and returns that element's text. It returns "" when arg is
	 * not a number, the index is out of range, the element is null or args is null.
	 */
	private static String formatArg(final String arg, final Object args[]) {
		try {
			final int argIdx = Integer.parseInt(arg);
			return (args != null && argIdx >= 0 && argIdx < args.length
					&& args[argIdx] != null) ? args[argIdx].toString() : "";
		} catch (NumberFormatException nfe) {
			return "";
		}
	}

}
