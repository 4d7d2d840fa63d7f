/*
 * Parses the filter by recursive descent. build tokenizes the whole string, then orExpression,
 * andExpression, notExpression and comparison each consume tokens from the shared position pos, so
 * AND binds tighter than OR and NOT applies to the term after it. Every column is checked against
 * the columns list and written quoted in the dataset's own spelling. Each value is either inlined
 * as an SQL literal or, with parameters on, replaced by ? and appended to args in order. build
 * resets args and pos, so getArgs always belongs to the last build.
 */
package com.cylara.mobiaudit.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Turns the filter string of a survey script into an SQL WHERE expression over the dataset's columns.
 * Filter syntax: comparisons {@code column op value} with op one of = == != <> < <= > >= LIKE, NOT LIKE,
 * {@code column IS [NOT] NULL}, {@code column [NOT] IN (v1, v2...)}, joined by AND, OR, NOT and parentheses.
 * Columns are bare names, "quoted" or [bracketed] and must belong to the dataset; values are 'text' or numbers.
 * With parameters on, every value becomes a ? and goes to getArgs().
 */
public class FilterBuilder {

	private boolean useParameters;
	private List<Column> columns = new ArrayList<Column>();
	private final List<Object> args = new ArrayList<Object>();
	private List<String> tokens;
	private int pos;

	public void setUseParameters(boolean useParameters) {
		this.useParameters = useParameters;
	}

	public void setColumns(List<Column> columns) {
		// Defaults to an empty list, so until this is called every column name ends in
		// ColumnNotFoundException.
		this.columns = columns;
	}

	/**
	 * The live list, cleared by the next build; read it before building again.
	 */
	public List<Object> getArgs() {
		return args;
	}

	public String build(String filter) {
		args.clear();
		tokens = tokenize(filter);
		pos = 0;
		String sql = orExpression();
		// Without this check, leftover tokens such as the extra ")" in "a = 1)" would be silently
		// dropped.
		if (pos < tokens.size()) {
			throw new DatasetException("Unexpected '" + tokens.get(pos) + "' in filter: " + filter);
		}
		return sql;
	}

	private String orExpression() {
		String sql = andExpression();
		while (accept("OR")) {
			sql += " OR " + andExpression();
		}
		return sql;
	}

	private String andExpression() {
		String sql = notExpression();
		while (accept("AND")) {
			sql += " AND " + notExpression();
		}
		return sql;
	}

	private String notExpression() {
		if (accept("NOT")) {
			return "NOT " + notExpression();
		}
		if (accept("(")) {
			String sql = "(" + orExpression() + ")";
			expect(")");
			return sql;
		}
		return comparison();
	}

	private String comparison() {
		String column = column(next());
		// IS is tried before NOT because in "a IS NOT NULL" the NOT comes after IS.
		if (accept("IS")) {
			boolean not = accept("NOT");
			expect("NULL");
			return column + (not ? " IS NOT NULL" : " IS NULL");
		}
		boolean not = accept("NOT");
		if (accept("IN")) {
			expect("(");
			String list = value();
			while (accept(",")) {
				list += ", " + value();
			}
			expect(")");
			return column + (not ? " NOT IN (" : " IN (") + list + ")";
		}
		if (accept("LIKE")) {
			return column + (not ? " NOT LIKE " : " LIKE ") + value();
		}
		if (not) {
			throw new DatasetException("Expected IN or LIKE after NOT");
		}
		// Reached only when no NOT was read; the regex must match the whole token, so ">>" or "=>"
		// from the tokenizer are rejected.
		String op = next();
		if (op.equals("==")) {
			op = "=";
		} else if (!op.matches("=|!=|<>|<|<=|>|>=")) {
			throw new DatasetException("Unknown operator in filter: " + op);
		}
		return column + " " + op + " " + value();
	}

	private String column(String token) {
		String name = token;
		if (token.startsWith("\"") || token.startsWith("[")) {
			// Strips the outer quotes or brackets and undoes doubled quotes: "a""b" names a"b.
			name = token.substring(1, token.length() - 1).replace("\"\"", "\"");
		} else if (!token.matches("[A-Za-z_][A-Za-z0-9_]*")) {
			throw new DatasetException("Expected a column name in filter, found: " + token);
		}
		for (Column column : columns) {
			// Names match in any case, but the output uses the dataset's spelling: [city] against
			// a column City gives "City".
			if (column.getName().equalsIgnoreCase(name)) {
				return "\"" + column.getName().replace("\"", "\"\"") + "\"";
			}
		}
		throw new ColumnNotFoundException("Column does not exist! Column: " + name);
	}

	private String value() {
		String token = next();
		Object value;
		if (token.startsWith("'")) {
			value = token.substring(1, token.length() - 1).replace("''", "'");
		} else if (token.matches("-?\\d+")) {
			value = Long.valueOf(token);
		} else if (token.matches("-?\\d*\\.\\d+([eE][-+]?\\d+)?")) {
			value = Double.valueOf(token);
		} else {
			throw new DatasetException("Expected a value in filter, found: " + token);
		}
		if (useParameters) {
			args.add(value);
			return "?";
		}
		// Text is quoted again with inner quotes doubled: the token 'O''Brien' is read as O'Brien
		// and written back as 'O''Brien'.
		return value instanceof String ? "'" + ((String) value).replace("'", "''") + "'" : value.toString();
	}

	private String next() {
		if (pos >= tokens.size()) {
			throw new DatasetException("Filter ends too early");
		}
		return tokens.get(pos++);
	}

	private boolean accept(String keyword) {
		// Keywords match in any case, so "and" counts as AND; a quoted token never equals a
		// keyword, since it keeps its quotes.
		if (pos < tokens.size() && tokens.get(pos).toUpperCase(Locale.US).equals(keyword)) {
			pos++;
			return true;
		}
		return false;
	}

	private void expect(String keyword) {
		if (!accept(keyword)) {
			throw new DatasetException("Expected " + keyword + " in filter");
		}
	}

	private static List<String> tokenize(String filter) {
		List<String> tokens = new ArrayList<String>();
		int i = 0;
		int n = filter.length();
		while (i < n) {
			char c = filter.charAt(i);
			int start = i;
			if (Character.isWhitespace(c)) {
				i++;
				continue;
			}
			// The token keeps its opening and closing quote or bracket, so column() and value()
			// can tell names from text.
			if (c == '\'' || c == '"' || c == '[') {
				char close = c == '[' ? ']' : c;
				i++;
				while (true) {
					if (i >= n) {
						throw new DatasetException("Unclosed " + c + " in filter");
					}
					// Two close quotes in a row are an escaped quote and are stepped over
					// together; for ] there is no escape, and the first ] ends the name.
					if (filter.charAt(i) == close && (close == ']' || i + 1 >= n || filter.charAt(i + 1) != close)) {
						break;
					}
					// a doubled quote stands for the quote itself
					i += filter.charAt(i) == close ? 2 : 1;
				}
				i++;
			} else if ("(),".indexOf(c) >= 0) {
				i++;
			} else if ("=!<>".indexOf(c) >= 0) {
				i++;
				// Joins two-character operators: <=, >=, !=, <>, == and also >>, => or !>, which
				// comparison() later refuses.
				if (i < n && "=>".indexOf(filter.charAt(i)) >= 0) {
					i++;
				}
			} else {
				// Words and numbers run over letters, digits, _, . and -, so "1.5" and "a-b" are
				// single tokens, and "a=1" splits into a, = and 1.
				while (i < n && (Character.isLetterOrDigit(filter.charAt(i)) || "_.-".indexOf(filter.charAt(i)) >= 0)) {
					i++;
				}
				// Nothing was consumed, so the character (for example ; or *) fits no token kind.
				if (i == start) {
					throw new DatasetException("Unexpected character in filter: " + c);
				}
			}
			tokens.add(filter.substring(start, i));
		}
		return tokens;
	}
}
