/*
 * Builds a script call string that runs RM.CallbackRegistry.execute with a callback id and Java
 * values rendered as script literals.
 */
package com.cylara.mobiaudit.script;

import com.cylara.mobiaudit.util.StringUtil;

public class ScriptCallFormatter {
	public static String formatCall(int callback, Object... parameters) {
		String arguments = "";
		// Each argument gets a leading comma, e.g. formatCall(7, true, null, 3) yields
		// execute(7,true,null, 3).
		for (Object param : parameters) {
			if (param == null) {
				arguments += ",null";
			} else {
				if (param instanceof Boolean) {
					arguments += ((Boolean) param).booleanValue() ? ",true" : ",false";
				} else if (param instanceof String) {
					arguments += ",unescape('" + StringUtil.escapeUnicode((String) param) + "')";
				} else if (param instanceof Integer) {
					arguments += ", " + ((Integer) param).toString();
				} else {
					arguments += ",unescape('" + StringUtil.escapeUnicode("JAVA Argument type not supported!") + "')";
				}
			}
		}
		return "RM.CallbackRegistry.execute(" + callback + arguments + ")";
	}
}
