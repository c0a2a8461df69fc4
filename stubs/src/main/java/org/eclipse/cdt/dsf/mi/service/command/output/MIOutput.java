// Stand-in for Eclipse CDT DSF's MIOutput: one result record of the MI protocol
// ("^class,name=value,...") with the stream records ("~", "&") that came before it.
package org.eclipse.cdt.dsf.mi.service.command.output;

import java.util.Collections;
import java.util.List;

/**
 * Keeps the raw result text and reads values on request; CDT's MIOutput holds parsed records
 * (MIResultRecord and out-of-band records) instead.
 */
public class MIOutput {

	private final String resultClass;
	private final String results;
	private final List<String> streamRecords;

	public MIOutput(String resultClass, String results, List<String> streamRecords) {
		this.resultClass = resultClass;
		this.results = results;
		this.streamRecords = Collections.unmodifiableList(streamRecords);
	}

	/** @return done, running, connected, error or exit */
	public String getResultClass() {
		return resultClass;
	}

	/** @return the text after the result class and its comma, as received */
	public String getResults() {
		return results;
	}

	/** @return the decoded console and log output that came with this answer */
	public List<String> getStreamRecords() {
		return streamRecords;
	}

	/** @return the decoded value of a top-level name="..." result, or null */
	public String getValue(String name) {
		int depth = 0;
		for (int i = 0; i < results.length(); i++) {
			char c = results.charAt(i);
			if (c == '"') {
				int end = endOfString(results, i);
				i = end;
			} else if (c == '{' || c == '[') {
				depth++;
			} else if (c == '}' || c == ']') {
				depth--;
			} else if (depth == 0 && (i == 0 || results.charAt(i - 1) == ',') && results.startsWith(name + "=\"", i)) { //$NON-NLS-1$
				int start = i + name.length() + 1;
				return decode(results.substring(start + 1, endOfString(results, start)));
			}
		}
		return null;
	}

	/** @return the index of the quote that ends the c-string starting at the quote at start */
	public static int endOfString(String s, int start) {
		for (int i = start + 1; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\') {
				i++;
			} else if (c == '"') {
				return i;
			}
		}
		return s.length() - 1;
	}

	/** Decodes the body of an MI c-string (without its quotes). */
	public static String decode(String body) {
		StringBuilder sb = new StringBuilder(body.length());
		for (int i = 0; i < body.length(); i++) {
			char c = body.charAt(i);
			if (c == '\\' && i + 1 < body.length()) {
				char n = body.charAt(++i);
				switch (n) {
				case 'n': sb.append('\n'); break;
				case 't': sb.append('\t'); break;
				case 'r': sb.append('\r'); break;
				default: sb.append(n); break;
				}
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Quotes a value as an MI c-string. */
	public static String encode(String value) {
		return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + '"'; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	}

	@Override
	public String toString() {
		return '^' + resultClass + (results.isEmpty() ? "" : "," + results); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
