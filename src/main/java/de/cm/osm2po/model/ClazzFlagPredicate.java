package de.cm.osm2po.model;

/**
 * Matches an {@link OsmObject} by clazz and flags. {@code clazzes} is a comma list of clazz values
 * (0..255 or negative bytes), one of which the clazz must equal; {@code flags} is a comma list of
 * ints ORed into a mask, of which the flags must share a bit. A null or blank list matches all.
 */
public class ClazzFlagPredicate {

    private final int flagMask;
    private final boolean[] clazzSet;

    public ClazzFlagPredicate(String flags, String clazzes) {
        int mask = 0;
        if (flags != null && !flags.isBlank()) {
            for (String f : flags.split(","))
                mask |= Integer.decode(f.trim());
        }
        this.flagMask = mask;
        if (clazzes != null && !clazzes.isBlank()) {
            clazzSet = new boolean[256];
            for (String c : clazzes.split(","))
                clazzSet[Integer.decode(c.trim()) & 0xFF] = true;
        } else {
            clazzSet = null;
        }
    }

    public boolean matches(OsmObject obj) {
        if (clazzSet != null && !clazzSet[obj.getClazz() & 0xFF])
            return false;
        // One shared bit is enough; the object need not have all bits of the mask.
        return 0 == flagMask || (obj.getFlags() & flagMask) != 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Clazzes:");
        if (null == clazzSet) {
            sb.append("all");
        } else {
            for (int i = 0; i < 256; i++)
                if (clazzSet[i]) sb.append(' ').append((byte) i);
        }
        return sb.append(" FlagMask:").append(0 == flagMask ? "all" : Integer.toHexString(flagMask)).toString();
    }
}
