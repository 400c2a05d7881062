/*
 * Feeds the POI nodes written by the tile step into the extension build of
 * GeoExtensionBuilderBase, giving each node one zone id from its latitude and longitude. run
 * checks that the node file exists and stores it before handing over to the base class, so the
 * source can only be walked after run has set poiFile. Each walk opens the file anew, checks its
 * leading type byte, reads nodes until the end and then closes the stream.
 */
package de.cm.osm2po.postp;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.Tiler;
import de.cm.osm2po.extensions.PoiExtension;
import de.cm.osm2po.misc.ZoneUtils;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Builds the {@link PoiExtension} from the POI nodes that the tiler wrote
 * ({@link Tiler#POI_NODES_FILENAME}).
 */
public class PoiExtensionBuilder extends GeoExtensionBuilderBase<OsmNode> {

    /**
     * Set by run before the base class runs; every iterator of getSource reads from this file.
     */
    private File poiFile;

    @Override
    public void run(Config config, int index) throws Exception {
        poiFile = new File(config.getWorkDir(), Tiler.POI_NODES_FILENAME);
        if (!poiFile.isFile())
            throw new RuntimeException(poiFile.getAbsolutePath() + " not found, run the tile step first");
        super.run(config, index);
    }

    /**
     * @return the POI nodes, read one after the other into one reused node
     */
    @Override
    protected Iterable<OsmNode> getSource() {
        // Each call of iterator() opens its own stream, so the source can be walked more than
        // once.
        return () -> new Iterator<OsmNode>() {
            // Every next() overwrites and returns this one node, so a caller that keeps nodes must
            // copy them.
            private final OsmNode node = new OsmNode();
            private final InStream inStream = open();
            private boolean closed;

            private InStream open() {
                InStream is = new InStreamDisk(poiFile);
                // The file starts with one type byte; a mismatch stops the walk before any node is
                // read.
                byte varType = is.readByte();
                if (VarTypeDesk.typeIdOf(OsmNode.class) != varType)
                    throw new RuntimeException("Unexpected VarType " + varType + " in " + poiFile.getAbsolutePath());
                return is;
            }

            @Override
            public boolean hasNext() {
                // The stream is closed at the first end check that finds no bytes left; closed
                // keeps later calls from touching the closed stream.
                if (!closed && inStream.isEof()) {
                    inStream.close();
                    closed = true;
                }
                return !closed;
            }

            @Override
            public OsmNode next() {
                // Going through hasNext also closes the stream at the end, so next() after the
                // last node throws NoSuchElementException instead of reading past the file.
                if (!hasNext())
                    throw new NoSuchElementException();
                return node.readFromStream(inStream);
            }
        };
    }

    @Override
    protected int[] zoneIdsOf(OsmNode node, byte zoneSize) {
        // A node is a single point, so it falls into exactly one zone of the given size.
        return new int[] {ZoneUtils.createZoneId(node.getLat(), node.getLon(), zoneSize)};
    }

    @Override
    protected Class<? extends Var<?>> forExtensionClass() {
        return PoiExtension.class;
    }
}
