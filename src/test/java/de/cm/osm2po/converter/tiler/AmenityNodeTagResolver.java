package de.cm.osm2po.converter.tiler;

/**
 * Marks nodes tagged amenity=* as POIs: clazz 2 for a cafe, 1 for any other amenity.
 */
public class AmenityNodeTagResolver extends DefaultNodeTagResolver {

	private byte clazz;
	private String name;

	@Override
	public void onTags(long nodeRef) {
		super.onTags(nodeRef);
		// Reset per node so a previous node's amenity or name never carries over.
		clazz = 0;
		name = null;
	}

	@Override
	public void onTag(String key, String val) {
		super.onTag(key, val);
		// Any amenity but cafe gives 1; a later amenity tag overrides an earlier one.
		if ("amenity".equals(key)) clazz = (byte) ("cafe".equals(val) ? 2 : 1);
		else if ("name".equals(key)) name = val;
	}

	@Override
	public byte getClazz() {
		return clazz;
	}

	@Override
	public String getName() {
		return name;
	}
}
