/*
 * Builds OSM XML fragments as strings for nodes, ways, relations and turn restrictions, then wraps
 * any list of them into a whole UTF-8 osm document on disk. Tags are passed as "k=v" pairs and
 * members as "type ref role" triples, separated by commas. Both are split by hand and inserted as
 * given, so values must not contain commas.
 */
package de.cm.osm2po;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Small OSM XML inputs for the tests. Tags are given as "k=v" pairs, comma separated.
 */
public final class OsmXml {

    private OsmXml() {
    }

    public static String node(long id, double lat, double lon) {
        return node(id, lat, lon, "");
    }

    public static String node(long id, double lat, double lon, String tags) {
        String node = "<node id='" + id + "' lat='" + lat + "' lon='" + lon + "'";
        // An empty tag string gives a self-closing node, because tags("") would split into one
        // piece without '=' and throw on p[1].
        return tags.isEmpty() ? node + "/>\n" : node + ">" + tags(tags) + "</node>\n";
    }

    public static String way(long id, String tags, long... refs) {
        StringBuilder sb = new StringBuilder("<way id='" + id + "'>");
        for (long ref : refs) {
            sb.append("<nd ref='").append(ref).append("'/>");
        }
        // Node refs go before the tags, as in OSM. There is no empty check here as in node, so
        // every way needs at least one tag.
        return sb.append(tags(tags)).append("</way>\n").toString();
    }

    /**
     * @param members "type ref role" triples, comma separated
     */
    public static String relation(long id, String tags, String members) {
        StringBuilder sb = new StringBuilder("<relation id='" + id + "'>");
        for (String member : members.split(",")) {
            // Limit 3 keeps everything after the second space as the role. An empty role still
            // needs its trailing space, as in "way 10 ", or p[2] does not exist.
            String[] p = member.split(" ", 3);
            sb.append("<member type='").append(p[0]).append("' ref='").append(p[1]).append("' role='").append(p[2])
                    .append("'/>");
        }
        return sb.append(tags(tags)).append("</relation>\n").toString();
    }

    public static String restriction(long id, String type, long from, long via, long to) {
        // For example, restriction(301, "only_straight_on", 201, 5, 202) gives "way 201 from,node
        // 5 via,way 202 to" and the tags type=restriction,restriction=only_straight_on.
        String members = "way " + from + " from,node " + via + " via,way " + to + " to";
        return relation(id, "type=restriction,restriction=" + type, members);
    }

    /**
     * Writes the document of the elements to file.
     *
     * @return file
     */
    public static File write(File file, String... elements) throws IOException {
        String osm = "<?xml version='1.0' encoding='UTF-8'?>\n<osm version='0.6'>\n" + String.join("", elements) + "</osm>\n";
        Files.write(file.toPath(), osm.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String tags(String tags) {
        StringBuilder sb = new StringBuilder();
        for (String kv : tags.split(",")) {
            // Limit 2 splits at the first '=' only, so a value may itself contain '='. A pair
            // without '=' throws on p[1].
            String[] p = kv.split("=", 2);
            sb.append("<tag k='").append(p[0]).append("' v='").append(p[1]).append("'/>");
        }
        return sb.toString();
    }
}
