package io.obnemex.kisti.forgemonitor.persistence.tool;

import java.util.ArrayList;
import java.util.List;

public class CSVUtils {

	/**
	 * Splits one line at commas. A double-quoted field may hold commas, and "" inside it stands for
	 * one quote.
	 */
	public static List<String> parseLine(String line) {
		List<String> fields = new ArrayList<>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char ch = line.charAt(i);
			if (quoted) {
				if (ch == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
					field.append('"');
					i++;
				} else if (ch == '"') {
					quoted = false;
				} else {
					field.append(ch);
				}
			} else if (ch == '"') {
				quoted = true;
			} else if (ch == ',') {
				fields.add(field.toString());
				field.setLength(0);
			} else {
				field.append(ch);
			}
		}
		fields.add(field.toString());
		return fields;
	}
}
