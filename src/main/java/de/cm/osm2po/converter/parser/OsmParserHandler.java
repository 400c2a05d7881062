package de.cm.osm2po.converter.parser;

import de.cm.osm2po.Config;

/**
 * Receives the elements of a source from an {@link OsmParser}: all nodes, then all ways, then all
 * relations. close() must finish all output, because not every parser signals each section's end.
 */
public interface OsmParserHandler {

    void open(Config config);

    void close();

    /**
     * Starts a node; its tags belong to it until onNodeComplete.
     */
    void onNode(long id, double lat, double lon);

    /**
     * Comes right after onNode of the same node, before its tags.
     */
    void onNodeAction(String action);

    void onNodeTag(String key, String value);

    void onNodeObj(String key, Object value);

    void onNodeComplete();

    void closeNodeProcessing();

    void onWay(long id);

    void onWayTag(String key, String value);

    void onWayNdRef(long ndRefId);

    void onWayObj(String key, Object value);

    void onWayComplete();

    void closeWayProcessing();

    void onRelation(long id);

    void onRelationMember(String type, long ref, String role);

    void onRelationTag(String key, String value);

    void onRelationComplete();

    void closeRelationProcessing();

}
