// Stand-in for the host framework's EL parser: parses the value forms the binding code reads, a name or literal
// followed by .name, [expression] and (arguments) suffixes, optionally inside ${...} or #{...}.
package org.zkoss.zel.impl.parser;

import org.zkoss.zel.ELException;

public final class ELParser {
	private final String _s;
	private int _i;

	private ELParser(String s) {
		_s = s;
	}

	public static Node parse(String expression) throws ELException {
		String s = expression.trim();
		if ((s.startsWith("${") || s.startsWith("#{")) && s.endsWith("}"))
			s = s.substring(2, s.length() - 1);
		ELParser p = new ELParser(s);
		Node node = p.value();
		// Anything left after a single value form throws an ELException here, such as the operator
		// in a + b or a ternary. The EL parser this imitates accepts the full EL grammar,
		// operators included.
		if (p.skip() < s.length())
			throw p.error("unexpected '" + s.charAt(p._i) + "'");
		return node;
	}

	private SimpleNode value() {
		SimpleNode first = primary();
		AstValue value = null;
		for (;;) {
			SimpleNode suffix;
			if (skip() >= _s.length())
				break;
			char c = _s.charAt(_i);
			if (c == '.') {
				_i++;
				skip();
				suffix = new AstDotSuffix();
				suffix.setImage(name());
			} else if (c == '[') {
				_i++;
				suffix = new AstBracketSuffix();
				suffix.jjtAddChild(value());
				expect(']');
			} else if (c == '(') {
				_i++;
				suffix = new AstMethodParameters();
				if (skip() < _s.length() && _s.charAt(_i) != ')') {
					do {
						suffix.jjtAddChild(value());
					} while (accept(','));
				}
				expect(')');
			} else {
				break;
			}
			if (value == null) {
				value = new AstValue();
				value.jjtAddChild(first);
			}
			value.jjtAddChild(suffix);
		}
		return value != null ? value : first;
	}

	private SimpleNode primary() {
		if (skip() >= _s.length())
			throw error("expression expected");
		int start = _i;
		char c = _s.charAt(_i);
		if (c == '\'' || c == '"') {
			StringBuilder sb = new StringBuilder();
			for (_i++; _i < _s.length() && _s.charAt(_i) != c; _i++) {
				if (_s.charAt(_i) == '\\' && _i + 1 < _s.length())
					_i++;
				sb.append(_s.charAt(_i));
			}
			if (_i++ >= _s.length())
				throw error("unclosed string");
			return new AstLiteral(_s.substring(start, _i), sb.toString());
		}
		if (Character.isDigit(c)) {
			while (_i < _s.length() && (Character.isDigit(_s.charAt(_i)) || _s.charAt(_i) == '.'))
				_i++;
			String num = _s.substring(start, _i);
			return new AstLiteral(num, num.indexOf('.') >= 0 ? (Object) Double.valueOf(num) : (Object) Long.valueOf(num));
		}
		String name = name();
		switch (name) {
		case "true":
		case "false":
			return new AstLiteral(name, Boolean.valueOf(name));
		case "null":
			return new AstLiteral(name, null);
		default:
			AstIdentifier id = new AstIdentifier();
			id.setImage(name);
			return id;
		}
	}

	private String name() {
		int start = _i;
		while (_i < _s.length() && Character.isJavaIdentifierPart(_s.charAt(_i)))
			_i++;
		if (start == _i || !Character.isJavaIdentifierStart(_s.charAt(start)))
			throw error("name expected");
		return _s.substring(start, _i);
	}

	private int skip() {
		while (_i < _s.length() && Character.isWhitespace(_s.charAt(_i)))
			_i++;
		return _i;
	}

	private boolean accept(char c) {
		if (skip() < _s.length() && _s.charAt(_i) == c) {
			_i++;
			return true;
		}
		return false;
	}

	private void expect(char c) {
		if (!accept(c))
			throw error("'" + c + "' expected");
	}

	private ELException error(String msg) {
		return new ELException(msg + " at " + _i + " in " + _s);
	}
}
