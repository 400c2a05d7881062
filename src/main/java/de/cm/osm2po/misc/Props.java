package de.cm.osm2po.misc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Properties whose values may refer to other keys as ${key}; getProperty resolves them,
 * getRawProperty does not. Iterates over a sorted snapshot of its keys.
 */
public class Props extends java.util.Properties implements Iterable<String> {

    private static final long serialVersionUID = 1L;

    private final boolean trackModified;
    private long lastModified;

    public Props() {
        this(false);
    }

    /**
     * @param trackModified whether every change sets {@link #getLastModified()}
     */
    public Props(boolean trackModified) {
        this.trackModified = trackModified;
    }

    /**
     * @return the time of the last change in epoch ms, strictly rising; 0 if not tracked
     */
    public synchronized long getLastModified() {
        return lastModified;
    }

    private void touch() {
        if (trackModified) {
            // Taking max with lastModified + 1 keeps two changes within the same millisecond
            // distinct.
            lastModified = Math.max(System.currentTimeMillis(), lastModified + 1);
        }
    }

    @Override
    public synchronized Object put(Object key, Object value) {
        touch();
        return super.put(key, value);
    }

    @Override
    public synchronized void putAll(Map<?, ?> t) {
        touch();
        super.putAll(t);
    }

    @Override
    public synchronized Object remove(Object key) {
        touch();
        return super.remove(key);
    }

    public String getRawProperty(String key) {
        return super.getProperty(key);
    }

    @Override
    public String getProperty(String key) {
        // seen starts with key, so a value that refers to its own key keeps that reference
        // literally.
        String value = super.getProperty(key);
        if (null == value) return null;
        Set<String> seen = new HashSet<String>();
        seen.add(key);
        return resolve(value, seen);
    }

    /**
     * Replaces each ${key} by the resolved value of key. A reference to an unknown key or back to
     * a key being resolved stays as it is.
     */
    private String resolve(String text, Set<String> seen) {
        int start = text.indexOf("${");
        if (start < 0) return text;
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        while (start >= 0) {
            // With no closing brace the scan stops, and the rest of the text is copied unchanged.
            int end = closingBrace(text, start + 2);
            if (end < 0) break;
            sb.append(text, pos, start);
            // The reference name is resolved first. With n=1 and x1=foo, "${x${n}}" becomes "foo".
            String ref = resolve(text.substring(start + 2, end), seen);
            String value = super.getProperty(ref);
            if (null == value || seen.contains(ref)) {
                sb.append("${").append(ref).append('}');
            } else {
                // Only the chain being resolved is blocked. The key is removed again so that a
                // later sibling reference to it still resolves.
                seen.add(ref);
                sb.append(resolve(value, seen));
                seen.remove(ref);
            }
            pos = end + 1;
            start = text.indexOf("${", pos);
        }
        sb.append(text.substring(pos));
        return sb.toString();
    }

    private static int closingBrace(String text, int from) {
        int depth = 0;
        for (int i = from; i < text.length(); i++) {
            char c = text.charAt(i);
            // A '{' counts as nested only when '$' precedes it. The '}' found at depth 0 closes
            // the reference.
            if (c == '{' && i > 0 && text.charAt(i - 1) == '$') depth++;
            else if (c == '}' && depth-- == 0) return i;
        }
        return -1;
    }

    /**
     * @return new Props whose keys have their ${key} references resolved; an expanded key beats a
     * plain key of the same name
     */
    public synchronized Props expandKeys() {
        // Plain keys go in first and expanded keys after them, so the expanded ones win. Values
        // are copied raw.
        Props props = new Props(trackModified);
        List<String> expanded = new ArrayList<String>();
        for (String key : this) {
            if (key.contains("${")) expanded.add(key);
            else props.put(key, getRawProperty(key));
        }
        for (String key : expanded) {
            props.put(resolve(key, new HashSet<String>()), getRawProperty(key));
        }
        return props;
    }

    /**
     * Copies every &lt;case&gt;.&lt;key&gt; to &lt;key&gt;, one case after the other, so a later
     * case wins.
     *
     * @return this
     */
    public synchronized Props copyCase(String[] cases) {
        for (String c : cases) {
            String pfx = c + ".";
            // Each case iterates a fresh sorted snapshot, so the puts are safe and keys copied by
            // an earlier case are seen. A key equal to the bare prefix is skipped.
            for (String key : this) {
                if (key.startsWith(pfx) && key.length() > pfx.length()) {
                    put(key.substring(pfx.length()), getRawProperty(key));
                }
            }
        }
        return this;
    }

    @Override
    public synchronized Iterator<String> iterator() {
        // The snapshot fails on a non-String key. The sorting makes toString and copyCase
        // deterministic.
        List<String> keys = new ArrayList<String>();
        for (Object key : keySet()) {
            keys.add((String) key);
        }
        Collections.sort(keys);
        return keys.iterator();
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder();
        for (String key : this) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(key).append('=').append(getRawProperty(key));
        }
        return sb.toString();
    }
}
