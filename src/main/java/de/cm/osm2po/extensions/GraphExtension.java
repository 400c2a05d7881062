package de.cm.osm2po.extensions;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

import java.io.File;
import java.util.Properties;

/**
 * Base of the data blocks appended to a graph file. The graph connects an extension to its file,
 * then reads it from a stream positioned at the block's payload, and disconnects it on close.
 */
public abstract class GraphExtension<E extends GraphExtension<E>> implements Var<E> {

    /**
     * @param file   the graph file, or null when the extension comes from a bean
     * @param offset absolute position of the payload in the file
     * @param log    a log, may be null
     * @param props  the configuration, may be null
     */
    public abstract void connect(File file, long offset, Log log, Properties props);

    /**
     * Called when the graph closes; releases whatever connect or readFromStream opened.
     */
    public abstract void disconnect();

    /**
     * Extensions are written by their builders, not as Vars.
     */
    @Override
    public void writeToStream(OutStream outStream) {
        // Always throws; a subclass that can write itself must override this.
        throw new UnsupportedOperationException("writeToStream not supported: " + getClass().getSimpleName());
    }
}
