/*
 * Classifies relations (routes, route masters, turn restrictions, boundaries and multipolygons)
 * into a signed byte clazz with optional flags and a name, using settings read in open, which must
 * run before any tags. For each relation, onTags resets the state, onTag collects type, subtype,
 * level, name and polygon tag indexes, and onTagsComplete turns them into clazz. isValid then
 * accepts the relation only if the high nibble of clazz fits the relation type. Multipolygon
 * classes come from properties that list tag sets, each stored as a key built from its distinct
 * tag indexes.
 */
package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.Config;
import de.cm.osm2po.misc.ArrayUtils;
import de.cm.osm2po.misc.Props;
import de.cm.osm2po.primitives.Var;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DefaultRelationTagResolver implements RelationTagResolver {

	/**
	 * The suffix after this prefix is parsed as an int; the property value lists tag sets split by
	 * ';', each a ','-separated list of key/value tags, and a matching multipolygon gets that int
	 * as flags.
	 */
	public static final String PROP_POLYGON_PREFIX = "rtr.support.polygon.type.";
	
	private final static byte TYPE_NULL = 0; 
	private final static byte TYPE_ROUTE = 1;
	private final static byte TYPE_ROUTE_MASTER = 2; 
	private final static byte TYPE_RESTRICTION = 3;
	private final static byte TYPE_BOUNDARY = 4;
	private final static byte TYPE_POLYGON = 5;
		
	/**
	 * Bit values, so boundary=administrative plus land_area=administrative or postal_code combine
	 * into one subType.
	 */
	private final static byte SUBTYPE_BOUNDARY = 1;
	private final static byte SUBTYPE_LANDAREA = 2;
	private final static byte SUBTYPE_POSTAL = 4;
	
	private final static int VALUE_NULL = 0;
	
	private byte relType;
	private byte subType;
	private byte clazz;
	private int flags;
	private int value;
	private String name;
	private String code;
	private boolean excepted;
	
	private Set<Byte> excludeClazzes =  new HashSet<Byte>();
	/**
	 * Name tag keys in rising preference: "name" first, then "name:<code>" in configured order.
	 */
	private String[] langNameKeys = null;
	
	private Map<String, Byte> mainTypeMap;
	private Map<String, Byte> routeClazzMap;
	private Map<String, Byte> restrictionClazzMap;
	private Map<String, Integer> polygonTagMap;
	private int[] polygonTags;
	private int nPolygonTags;
		
	/**
	 * Only keys at or after this index in langNameKeys may replace the current name.
	 */
	private int nextBetterNameKeyIndex;
	
	private boolean supportPolygons;
	private boolean supportBoundaries;
	private boolean supportRestrictions;
	private boolean supportRoutes;

	@Override
	public void onObj(String key, Object val) {
	}

	@Override
	public void close() {
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getFlags() {
		return flags;
	}

	@Override
	public byte getClazz() {
		return clazz;
	}
	
	@Override
	public void open(Config config) {
		
		supportRestrictions = Boolean.valueOf(config.getProperty("rtr.support.restrictions", "true"));
		supportBoundaries = Boolean.valueOf(config.getProperty("rtr.support.boundaries", "false"));
		// An empty property splits into one empty entry, which matches no route type, so routes
		// stay off.
		String[] routeTypes = config.getProperty("rtr.support.route.types", "").split(",");
		for(int i=0;i<routeTypes.length;i++) {
			routeTypes[i] = routeTypes[i].toLowerCase().trim();
		}
		Set<String> routeTypesSet = new HashSet<String>();
		for(String t : routeTypes) {
			routeTypesSet.add(t);
		}
		
		polygonTagMap = new HashMap<String, Integer>();
		polygonTags = new int[256];
		initCustomPolygonTags(config.getProps());
		supportPolygons = ! polygonTagMap.isEmpty();
		
		mainTypeMap = new HashMap<String, Byte>();

		mainTypeMap.put("route", TYPE_ROUTE);
		mainTypeMap.put("route_master", TYPE_ROUTE_MASTER);

		mainTypeMap.put("restriction", TYPE_RESTRICTION);
		mainTypeMap.put("restriction:motorcar", TYPE_RESTRICTION);
		
		mainTypeMap.put("boundary", TYPE_BOUNDARY);
		mainTypeMap.put("land_area", TYPE_BOUNDARY);
		mainTypeMap.put("multipolygon", TYPE_POLYGON);
	
// -- routeClazzMap
		{
			routeClazzMap = new HashMap<String, Byte>();
			
			// Route classes lie in 0x91..0x9d; as signed bytes their high nibble is -112, which
			// isValid accepts for route and route_master relations.
			if(routeTypesSet.contains("road")) routeClazzMap.put("road", (byte)0x91);
			if(routeTypesSet.contains("hiking")) routeClazzMap.put("hiking", (byte)0x92);
			if(routeTypesSet.contains("bicycle")) routeClazzMap.put("bicycle", (byte)0x93);
			if(routeTypesSet.contains("mtb")) routeClazzMap.put("mtb", (byte)0x94);
			if(routeTypesSet.contains("ski")) routeClazzMap.put("ski", (byte)0x95);
			if(routeTypesSet.contains("horse")) routeClazzMap.put("horse", (byte)0x96);
			if(routeTypesSet.contains("bus")) routeClazzMap.put("bus", (byte)0x97);
			if(routeTypesSet.contains("train")) routeClazzMap.put("train", (byte)0x98);			
			if(routeTypesSet.contains("railway")) routeClazzMap.put("railway", (byte)0x99);
			if(routeTypesSet.contains("subway")) routeClazzMap.put("subway", (byte)0x9a);
			if(routeTypesSet.contains("tram")) routeClazzMap.put("tram", (byte)0x9b);
			if(routeTypesSet.contains("ferry")) routeClazzMap.put("ferry", (byte)0x9c);
			if(routeTypesSet.contains("shuttle_train")) routeClazzMap.put("shuttle_train", (byte)0x9d);
			
			supportRoutes = ! routeClazzMap.isEmpty(); 
		}
		
// -- restrictionMap
		{
			restrictionClazzMap = new HashMap<String, Byte>();
			if(supportRestrictions) {
				// Restriction classes set bit 0x80, giving the high nibble -128 checked in
				// isValid.
				restrictionClazzMap.put("no_left_turn", (byte)(0x80 | 1));
				restrictionClazzMap.put("no_right_turn", (byte)(0x80 | 3));
				restrictionClazzMap.put("no_straight_on", (byte)(0x80 | 5));
				restrictionClazzMap.put("no_u_turn", (byte)(0x80 | 7));
				
				restrictionClazzMap.put("only_left_turn", (byte)(0x80 | 2));
				restrictionClazzMap.put("only_right_turn", (byte)(0x80 | 4));
				restrictionClazzMap.put("only_straight_on", (byte)(0x80 | 6));
				
				restrictionClazzMap.put("no_entry", (byte)(0x80 | 9));
				restrictionClazzMap.put("no_exit", (byte)(0x80 | 11));
			}
		}
				
		String strExcludeClazzes = config.getProperty("rtr.exclude.clazzes");
		if(strExcludeClazzes != null) {
			String[] clazzes = strExcludeClazzes .split(",");
			for(int i = 0; i < clazzes.length; i++) {
				// Each entry must parse as a signed byte, such as -60; a non-numeric entry throws
				// NumberFormatException.
				excludeClazzes.add(Byte.valueOf(clazzes[i].trim()));
			}
		}

		String strLangCodes = config.getProperty("rtr.preferredLangCodes");
		int nLangNameKeys = 0;
		// Room for "name" plus up to 99 language codes.
		langNameKeys = new String[100];
		langNameKeys[nLangNameKeys++] = "name";
		if(strLangCodes != null) {
			for(String code : strLangCodes.split(",")) {
				code = code.trim().toLowerCase();
				if(!code.isEmpty()) {
					langNameKeys[nLangNameKeys++] = "name:" + code;
				}
			}
		}
		// Example: "de, en" gives ["name", "name:de", "name:en"].
		langNameKeys =  Arrays.copyOf(langNameKeys, nLangNameKeys);
	}



	@Override
	public void onTags(long relRef) {
		clazz = TYPE_NULL;
		flags = 0;
		relType = TYPE_NULL;
		subType = 0;
		value = VALUE_NULL;
		name = null;
		nextBetterNameKeyIndex = 0;
		code = null;
		excepted = false;
		nPolygonTags = 0;
	}

	@Override
	public void onTag(String key, String value) {
		
		if(key.startsWith("name")) {
			// Example with the keys above: name:en at index 2 sets name and moves the index to 3,
			// so a later plain "name" is not searched and cannot replace it.
			for (int i = nextBetterNameKeyIndex; i < langNameKeys.length; i++) {
				if(key.equals(langNameKeys[i])) {
					name = value;
					nextBetterNameKeyIndex = i+1;
					break;
				}
			}
			return;
		}
		
		if("type".equals(key)) {
			// An unknown type value leaves the previous relation type in place.
			Byte relType = mainTypeMap.get(value);
			if(relType != null) {
				this.relType = relType;
			}
			return;
		}
		
		if(supportRoutes) {
			
			if("route".equals(key)) {
				Byte routeType = routeClazzMap.get(value);
				if(routeType != null) {
					clazz = routeType;
				}
				return;
			}
			
			else if("route_master".equals(key)) {
				Byte routeType = routeClazzMap.get(value);
				if(routeType != null) {
					// Stored in subType and moved to clazz in onTagsComplete once the relation is
					// known as a route master.
					subType = routeType;
				}
				return;
			}
		}
		
		if(supportRestrictions) {
			
			if("restriction".equals(key)) {
				Byte restrictionType = restrictionClazzMap.get(value);
				if(restrictionType != null) {
					clazz = restrictionType;
				}
				return;
			}
			else if("except".equals(key)) {
				// A restriction excepting motorcars is rejected by isValid.
				excepted = value.contains("motorcar");
				return;
			}
		}
		
		if(supportBoundaries) {
			if("boundary".equals(key)) {
				
				if("administrative".equals(value)) {
					subType |= SUBTYPE_BOUNDARY;
				}
				else if("postal_code".equals(value)) {
					subType |= SUBTYPE_POSTAL;
				}
			}
			else if("land_area".equals(key)) {
				if("administrative".equals(value)) {
					subType |= SUBTYPE_LANDAREA;
				}
			}
			
			else if("admin_level".equals(key)) {
				// admin_level and postal_code_level share value; a non-numeric level gives 0.
				this.value = parseInt(value);
			}
			else if("postal_code_level".equals(key)) {
				this.value = parseInt(value);
			}
			else if("postal_code".equals(key)) {
				code = value;
			}
		}
		
	
		if(supportPolygons) {
			// Single tags are looked up as "key/value", the form used in the polygon properties.
			Integer itag = polygonTagMap.get(key + "/" + value);
			if(null != itag) {
				polygonTags[nPolygonTags++] = itag;
			}
		}
		
	}
	
	private int parseInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return VALUE_NULL;
		}
	}
	
	@Override
	public void onTagsComplete() {
		
		if(TYPE_RESTRICTION == relType) {
			// Restrictions carry no name.
			name = null;
		}
		else if(TYPE_ROUTE_MASTER == relType) {
			if(subType != TYPE_NULL) {
				clazz = subType;
			}
		}
		else if(TYPE_BOUNDARY == relType || TYPE_POLYGON == relType) {
			// subType is compared exactly; e.g. boundary=administrative with admin_level=4 gives
			// -58, and an unlisted level leaves clazz unchanged.
			if(SUBTYPE_BOUNDARY == subType) {
				switch (value) {
					case 2: clazz = -60; break;
					case 4: clazz = -58; break;
					case 5: clazz = -57; break;
					case 6: clazz = -56; break;
					case 8: clazz = -54; break;
					case 10: clazz = -52; break;
				}
			}
			else if (SUBTYPE_LANDAREA == subType) {
				switch (value) {
					case 2: clazz = -63; break;
					case 4: clazz = -62; break;
				}
			}
			else if ((SUBTYPE_BOUNDARY | SUBTYPE_LANDAREA) == subType) {
				switch (value) {
					case 2: clazz = -61; break;
					case 4: clazz = -59; break;
				}
			}
			else if (SUBTYPE_POSTAL == subType) {
				if(VALUE_NULL == value || 8 == value) {
						clazz = -55; 
						name = code;
				}
			}
			else if ((SUBTYPE_POSTAL | SUBTYPE_BOUNDARY) == subType) {
				if(VALUE_NULL == value || 8 == value) {
					clazz = -53; 
					// Example: postal_code "12345" and name "Mitte" give "12345 Mitte".
					name = code + " " + name;
				}
			}
			else if(TYPE_POLYGON == relType) {
				// Example: property suffix 3 with value "landuse/forest" stores
				// "landuse/forest"->1 and "@1"->3, so a multipolygon with that tag gets clazz -48
				// and flags 3.
				if(nPolygonTags > 0) {
					int[] arr = Arrays.copyOf(polygonTags, nPolygonTags);
					String key = makeKeySet(arr);
					Integer val = polygonTagMap.get(key);
					if(val != null) {
						clazz = -48;
						flags = val;
					}
				}
			}
		}
		
		if(excludeClazzes != null) {
			// clazz is boxed to Byte here, so it matches the Byte values parsed in open.
			if(excludeClazzes.contains(clazz)) {
				clazz = TYPE_NULL;
			}
		}
	}
	
	@Override
	public boolean isValid() {
		// the high nibble of clazz holds its category
		byte clazzType = (byte) (0xf0 & clazz);
		
		switch (clazzType) {
			case -64: 
				return (TYPE_BOUNDARY == relType || TYPE_POLYGON == relType);
			case -112:
				return (TYPE_ROUTE == relType || TYPE_ROUTE_MASTER == relType);
			case -128:
				// Both operands are evaluated, and the relation must be a restriction and not
				// excepted.
				return TYPE_RESTRICTION == relType & ! excepted;
			case -48:
				return TYPE_POLYGON == relType;
		}
		
		return false;
	}
	
	
	@Override
	public Var<?> getCustom() {
		return null;
	}

	private void initCustomPolygonTags(Props props) {
		
		int[] idxs = new int[256];
		int nextIdx = 1;
		
		for(String propKey : props) {

			if(propKey.startsWith(PROP_POLYGON_PREFIX)) {
				int clazz = Integer.valueOf(propKey.substring(PROP_POLYGON_PREFIX.length()));
				String propValue = props.getProperty(propKey);
							
				String[] tagSets = propValue.split(";");				
				for(String tagSet : tagSets) {
					String[] tags = tagSet.split(",");
					int nTags = tags.length;
					for(int i = 0; i<nTags; i++) {
						String key = tags[i].trim();
						Integer idx = polygonTagMap.get(key);
						if(null == idx) {
							idx = nextIdx++;
							polygonTagMap.put(key, idx);
						}
						// idxs is reused for each tag set, and only its first nTags entries are
						// copied.
						idxs[i] = idx;
					}
					
					String key = makeKeySet(Arrays.copyOf(idxs, nTags));
					polygonTagMap.put(key, clazz);
				}
			}	
		}
	}
	
	private String makeKeySet(int[] arr) {
		// Builds "@" plus each distinct index, e.g. [1, 2] gives "@1@2"; onTagsComplete rebuilds
		// the key the same way for lookup.
		String s = "";
		arr = ArrayUtils.intArrayDistinct(arr);
		for(int i = 0; i<arr.length; i++) {
			s += ("@" + arr[i]);
		}
		return s;
	}
}
