// Stand-in for the host framework's evaluator helper: parses annotation arguments into expressions.
package org.zkoss.bind.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.zkoss.bind.sys.BindEvaluatorX;
import org.zkoss.xel.ExpressionX;

public class BindEvaluatorXUtil {
	/** Each argument becomes its parsed expression, or a list of them when it has several values. */
	public static Map<String, Object> parseArgs(BindEvaluatorX evalx, Map<String, String[]> args) {
		Map<String, Object> result = new LinkedHashMap<>();
		for (Map.Entry<String, String[]> arg : args.entrySet()) {
			List<ExpressionX> exprs = new ArrayList<>();
			for (String value : arg.getValue())
				exprs.add(evalx.parseExpressionX(null, value, Object.class));
			result.put(arg.getKey(), exprs.size() == 1 ? exprs.get(0) : exprs);
		}
		return result;
	}
}
