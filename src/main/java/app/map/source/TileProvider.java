/*
 * Supplies image banks by index and key, plus per-type base offsets that callers add to level or
 * layer ids.
 */
package app.map.source;

import app.core.res.ImageLoader;

public interface TileProvider {
	
	ImageLoader getBank(int bankIndex, int resKey);
	
	int getResourceBase(int resType);
}
