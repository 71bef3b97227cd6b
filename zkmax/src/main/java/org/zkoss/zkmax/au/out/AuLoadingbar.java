package org.zkoss.zkmax.au.out;

import java.util.LinkedHashMap;
import java.util.Map;

import org.zkoss.zk.au.AuResponse;

/**
 * A response to show, update or end a loadingbar on the client.
 * <p>data[0]: the id of the loadingbar; data[1]: its options (value, position, indeterminate,
 * animationSpeed); a null argument is not sent, so the client keeps that option as it is.
 */
public class AuLoadingbar extends AuResponse {
	public AuLoadingbar(String id, Integer value, String position, Boolean indeterminate, Integer animationSpeed) {
		// The data is always two items: the id, then the options map, which is empty when every
		// option is null.
		super("loadingbar", new Object[] {id, options(value, position, indeterminate, animationSpeed)});
	}

	/**
	 * A LinkedHashMap keeps the options in this order; for example, value 50 and position "top"
	 * give {"value":50,"position":"top"}.
	 */
	private static Map<String, Object> options(Integer value, String position, Boolean indeterminate, Integer animationSpeed) {
		final Map<String, Object> opts = new LinkedHashMap<>();
		if (value != null) opts.put("value", value);
		if (position != null) opts.put("position", position);
		if (indeterminate != null) opts.put("indeterminate", indeterminate);
		if (animationSpeed != null) opts.put("animationSpeed", animationSpeed);
		return opts;
	}
}
