/*
 * Reads OpenStreetMap XML with a StAX pull reader and turns node, way and relation elements, with
 * their nd, member and tag children, into handler calls. open must come before parse, and close
 * afterwards releases both the reader and the stream. A section counter that only moves forward,
 * advanced by enterSection, produces the close*Processing calls. Inside parse, a local element
 * marker routes each child element to the node, way or relation it belongs to.
 */
package de.cm.osm2po.converter.parser;

import de.cm.osm2po.Config;

import java.io.InputStream;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

/**
 * Stream parser for OpenStreetMap XML. Each of the three close*Processing calls is made once, in
 * order, when the next section starts or at the end, also for empty sections.
 */
public class OsmXmlParser implements OsmParser {

    /**
     * Section codes in file order; enterSection steps through them by incrementing, so NODE, WAY
     * and RELATION must stay consecutive.
     */
    private static final int NONE = 0;
    private static final int NODE = 1;
    private static final int WAY = 2;
    private static final int RELATION = 3;

    private InputStream inputStream;
    private OsmParserHandler handler;
    private XMLStreamReader reader;
    /**
     * Highest section reached so far; it never goes back, so a node after the ways starts no new
     * node section and its close call is not repeated.
     */
    private int section;

    @Override
    public void open(InputStream inputStream, OsmParserHandler handler, Config config) {
        this.inputStream = inputStream;
        this.handler = handler;
        this.section = NONE;
        try {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            // DTD support and external entities are switched off, so the reader resolves no
            // outside declarations or entity references.
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            reader = factory.createXMLStreamReader(inputStream, "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void parse() {
        try {
            // element = the node, way or relation being read, NONE between them
            int element = NONE;
            while (reader.hasNext()) {
                int event = reader.next();
                if (event == XMLStreamConstants.START_ELEMENT) {
                    String tag = reader.getLocalName();
                    if ("node".equals(tag)) {
                        enterSection(NODE);
                        element = NODE;
                        // attr gives null for a missing attribute; parseLong or parseDouble then
                        // throws, and parse passes that RuntimeException on unchanged.
                        handler.onNode(Long.parseLong(attr("id")),
                                Double.parseDouble(attr("lat")), Double.parseDouble(attr("lon")));
                        String action = attr("action");
                        if (action != null) {
                            handler.onNodeAction(action);
                        }
                    } else if ("way".equals(tag)) {
                        enterSection(WAY);
                        element = WAY;
                        handler.onWay(Long.parseLong(attr("id")));
                    } else if ("relation".equals(tag)) {
                        enterSection(RELATION);
                        element = RELATION;
                        handler.onRelation(Long.parseLong(attr("id")));
                    } else if ("nd".equals(tag) && WAY == element) {
                        handler.onWayNdRef(Long.parseLong(attr("ref")));
                    } else if ("member".equals(tag) && RELATION == element) {
                        handler.onRelationMember(attr("type"), Long.parseLong(attr("ref")), attr("role"));
                    } else if ("tag".equals(tag)) {
                        String k = attr("k");
                        String v = attr("v");
                        if (NODE == element) {
                            handler.onNodeTag(k, v);
                        } else if (WAY == element) {
                            handler.onWayTag(k, v);
                        } else if (RELATION == element) {
                            handler.onRelationTag(k, v);
                        }
                    }
                } else if (event == XMLStreamConstants.END_ELEMENT) {
                    String tag = reader.getLocalName();
                    if ("node".equals(tag)) {
                        handler.onNodeComplete();
                        // Resetting stops later tag, nd or member elements from being attributed
                        // to an element that has already completed.
                        element = NONE;
                    } else if ("way".equals(tag)) {
                        handler.onWayComplete();
                        element = NONE;
                    } else if ("relation".equals(tag)) {
                        handler.onRelationComplete();
                        element = NONE;
                    }
                }
            }
            // RELATION + 1 passes every section, so the remaining close calls still happen. For
            // example, a file with only nodes gets closeNodeProcessing, closeWayProcessing and
            // closeRelationProcessing here, and an empty file gets all three as well.
            enterSection(RELATION + 1);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Closes every section before the given one that is still open.
     */
    private void enterSection(int next) {
        // Example: section NODE and next RELATION closes nodes, steps to WAY, closes ways, then
        // stops at RELATION without closing it. Code NONE closes nothing.
        while (section < next) {
            if (NODE == section) {
                handler.closeNodeProcessing();
            } else if (WAY == section) {
                handler.closeWayProcessing();
            } else if (RELATION == section) {
                handler.closeRelationProcessing();
            }
            section++;
        }
    }

    private String attr(String name) {
        // A null namespace URI makes StAX match the attribute by local name without checking its
        // namespace.
        return reader.getAttributeValue(null, name);
    }

    @Override
    public void close() {
        try {
            // XMLStreamReader.close does not close the underlying source, so the stream is closed
            // separately afterwards.
            reader.close();
            inputStream.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
