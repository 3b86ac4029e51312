/*
 * Holds a single public constant flag, debug, which is fixed to true.
 */
package com.briretor.media.notes;

public class Trace {

	public final static boolean debug = true;
}
