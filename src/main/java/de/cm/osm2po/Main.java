package de.cm.osm2po;

import de.cm.osm2po.converter.GraphBuilder;
import de.cm.osm2po.converter.Joiner;
import de.cm.osm2po.converter.Processor;
import de.cm.osm2po.converter.Segmenter;
import de.cm.osm2po.converter.Tiler;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.postp.PostProcessor;
import de.cm.osm2po.service.Osm2poService;

import java.util.Map;

/**
 * Start class. Runs the steps named by the letters of {@code cmd} in pipeline order:
 * t tile, j join, s segment, g build the graph, p post-process, r start the service.
 * Without {@code cmd} it runs {@code tjsgp}.
 */
public class Main {

    public static void main(String[] args) {
        Config config = new Config(args);
        Log log = config.getLog();
        log.info(Version.getName() + " " + Version.getVersion() + " (" + Version.getLicence() + ", build "
                + Version.getCreated() + ")");
        Config.logInfoJarUrls(log);

        // Without cmd every step except the service runs.
        String cmd = null == config.getCommand() ? "tjsgp" : config.getCommand();
        try {
            // Steps run in this fixed order whatever the letter order in cmd; only the tile step
            // needs a source file.
            if (cmd.contains("t")) {
                if (null == config.getSourceFile()) {
                    throw new IllegalArgumentException("No source file found. USAGE: java -jar osm2po.jar"
                            + " [cmd=tjsgpr] [prefix=<name>] [config=<file>] <file.osm>");
                }
                runProcessor(new Tiler(), config);
            }
            if (cmd.contains("j")) runProcessor(new Joiner(), config);
            if (cmd.contains("s")) runProcessor(new Segmenter(), config);
            if (cmd.contains("g")) runProcessor(new GraphBuilder(), config);
            if (cmd.contains("p")) {
                // Each post-processor gets a new instance from its no-argument constructor and
                // receives its map key as the second argument.
                for (Map.Entry<Integer, Class<? extends PostProcessor>> e : config.getPostProcessorClassMap().entrySet()) {
                    e.getValue().getDeclaredConstructor().newInstance().run(config, e.getKey());
                }
            }
            // The service's shutdown hook closes the config.
            if (cmd.contains("r")) new Osm2poService().startService(config);
            else config.close();
        } catch (Throwable t) {
            // Any failure, errors included, is logged, the log writers are closed and the process
            // exits with status 1; the config is not closed in that case.
            log.fatal(t);
            log.closeAllWriters();
            System.exit(1);
        }
    }

    /**
     * close runs only when run returns normally.
     */
    private static void runProcessor(Processor processor, Config config) {
        processor.init(config);
        processor.run();
        processor.close();
    }

}
