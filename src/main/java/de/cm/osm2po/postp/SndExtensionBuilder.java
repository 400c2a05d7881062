/*
 * Builds a dictionary of street names from an existing graph and stores it as an extension,
 * appended to the graph file unless isolate is set. run loads the graph, adds the lowercased name
 * of each edge not flagged as reverse under its edge index, and writes the dictionary after
 * placeholder header fields. It then reopens the file to fill in the compat version, the
 * dictionary position and the end position. Unlike the geo extension file, this one has no leading
 * type byte, so addToGraphFile passes its full length.
 */
package de.cm.osm2po.postp;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.GraphBuilder;
import de.cm.osm2po.extensions.SndExtension;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.primitives.Dictionary;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.RandomAccessDisk;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.primitives.VarTypeDesk;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.GraphHeader;

import java.io.File;

public class SndExtensionBuilder implements PostProcessor {

    public static final int COMPAT_VERSION = 1;

    private Log log;

    @Override
    public void run(Config config, int index) throws Exception {
        log = config.getLog();
        File workDir = config.getWorkDir();
        File graphFile = null;
        String prep = Config.POSTP(index) + ".";

        // Missing isolate or keep properties give Boolean.valueOf(null), which is false.
        boolean isolate = Boolean.valueOf(config.getProperty(prep + "isolate"));
        boolean keep = Boolean.valueOf(config.getProperty(prep + "keep"));
        String extFile = config.getProperty(prep + "file");
        byte id = Byte.valueOf(config.getProperty(prep + "extensionId", "0"));

        // The graph is needed even in isolate mode, because the street names are read from it.
        graphFile = config.findGraphFile();
        if (null == graphFile)
            return;
        if (isolate) {
            log.info("Building isolated " + getClass().getSimpleName());
        } else {
            // The duplicate check runs only when the result will be appended to the graph.
            if (new GraphHeader(graphFile).isExtensionExist(SndExtension.class, id)) {
                log.error("Extension " + SndExtension.class.getSimpleName() + " already exists");
                return;
            }
        }

        // A prebuilt file given by "file" is appended unchanged, and nothing is built.
        if (extFile != null) {
            File dicFile = new File(extFile);
            // This path appends the given file even when isolate is set.
            addToGraphFile(dicFile, graphFile, id);
            return;
        }

        if (graphFile != null)
            log.info("Loading " + graphFile.getAbsoluteFile());

        // load the graph quietly
        int logLevel = log.getLogLevel();
        log.setLogLevel(Log.WARN);
        Graph graph = new Graph(graphFile, log, 4, false, null);
        log.setLogLevel(logLevel);

        File dicFile = new File(workDir, config.getPrefix() + "_2po_snd.ext");
        OutStream dicOs = new OutStreamDisk(dicFile);
        // header placeholders, patched below
        dicOs.writeInt(0);  //  [ 4] int    compat version
        dicOs.writeLong(0); //	(8) name-pos 	    dictionary
        dicOs.writeLong(0); //	(8) eof-pos 		EOF
        // The dictionary starts right after the 4 + 8 + 8 placeholder bytes.
        long dicPos = dicOs.getWriteIndex();

        log.info("Building Dictionary for street names");
        Dictionary edgeNamesDic = new Dictionary();
        edgeNamesDic.create(workDir, log);
        int nEdges = graph.getEdgeIds().length;
        int[] edgeIds = graph.getEdgeIds();
        for (int edgeIdx = 0; edgeIdx < nEdges; edgeIdx++) {
            // Only edges that Graph.isReverse does not flag get an entry, keyed by their edge
            // index.
            if (!Graph.isReverse(edgeIds[edgeIdx])) {
                VarString edgeName = graph.lookupEdgeName(edgeIdx);
                // Edges whose name equals VarString.EMPTY get no entry.
                if (!VarString.EMPTY.equals(edgeName))
                    edgeNamesDic.add(edgeIdx, edgeName.toString().toLowerCase());
            }
        }
        edgeNamesDic.build(dicOs);

        long eofPos = dicOs.getWriteIndex();
        dicOs.close();
        graph.close();

        RandomAccessDisk dicRad = new RandomAccessDisk(dicFile, false);
        // Position 0 is used because there is no type byte, so the stored positions are plain file
        // positions.
        dicRad.setWriteIndex(0);
        dicRad.writeInt(COMPAT_VERSION);
        dicRad.writeLong(dicPos);
        dicRad.writeLong(eofPos);
        dicRad.close();

        if (!isolate)
            addToGraphFile(dicFile, graphFile, id);

        // keep only matters when the file was appended; an isolated file is always left in place.
        if (!isolate && !keep)
            dicFile.delete();
    }

    private void addToGraphFile(File extensionFile, File graphFile, byte id) throws Exception {
        long size = extensionFile.length();
        byte varType = VarTypeDesk.typeIdOf(SndExtension.class);
        log.info("Writing " + SndExtension.class.getSimpleName() + "#" + id + " from " + extensionFile.getName() + " to " + graphFile.getName() + " [" + Utils.DF2(size / (1024D * 1024)) + "M]");
        InStream inStream = new InStreamDisk(extensionFile);
        // The finally block closes the stream even if addExtension throws.
        try {
            GraphBuilder.addExtension(graphFile, varType, id, size, inStream);
        } finally {
            inStream.close();
        }
    }
}
