package edu.cyroza.tagUtil;

/**
 * Stand-in for the maker's own utility library (edu.cyroza.tagUtil), which can't be had:
 * scrambles an id reversibly (xor with a key, then a bit rotation), so that pages
 * show no plain person id.
 */
public class Obfuscator {

	private static final int KEY = 0x2F6B3D17;

	public static int obfuscateID(int id) {
		return Integer.rotateLeft(id ^ KEY, 11);
	}

}
