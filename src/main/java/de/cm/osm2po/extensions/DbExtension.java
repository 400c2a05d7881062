package de.cm.osm2po.extensions;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.primitives.InStream;

import java.io.File;
import java.util.Properties;

/**
 * A registered extension type without content of its own: it reads nothing of its block, which
 * the graph steps over.
 */
public class DbExtension extends GraphExtension<DbExtension> {

    @Override
    public void connect(File file, long offset, Log log, Properties props) {
    }

    @Override
    public void disconnect() {
    }

    @Override
    public DbExtension readFromStream(InStream inStream) {
        // Reads no bytes, so the stream is left at the start of the payload.
        return this;
    }
}
