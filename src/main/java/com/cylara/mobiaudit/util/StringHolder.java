/*
 * Mutable box for one String, which stays null until assigned.
 */
package com.cylara.mobiaudit.util;

public class StringHolder {
	public String value;
}
