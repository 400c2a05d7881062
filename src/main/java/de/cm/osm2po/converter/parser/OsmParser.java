package de.cm.osm2po.converter.parser;

import de.cm.osm2po.Config;

import java.io.InputStream;

/**
 * Reads a source and reports its nodes, ways and relations to an {@link OsmParserHandler}.
 */
public interface OsmParser {

    /**
     * Must be called before parse, and close after it.
     */
    void open(InputStream inputStream, OsmParserHandler handler, Config config);

    void parse();

    void close();

}
