/*
 * Mutable box for one Integer, which stays null until assigned.
 */
package com.cylara.mobiaudit.util;

public class IntegerHolder {
	public Integer value;
}
