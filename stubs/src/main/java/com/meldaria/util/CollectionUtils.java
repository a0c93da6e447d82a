package com.meldaria.util;

import java.util.Collection;

/** Stand-in of the ERP host's utility (not the host's own code): only what the plug-in calls. */
public class CollectionUtils {

	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}
}
