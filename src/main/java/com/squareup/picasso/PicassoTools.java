package com.squareup.picasso;

/**
 * Sits in Picasso's package to reach its package-private memory cache.
 */
public class PicassoTools {

	public static void clearCache(Picasso p) {
		p.cache.clear();
	}
}
