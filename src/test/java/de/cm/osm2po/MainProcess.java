package de.cm.osm2po;

import static org.junit.Assert.assertEquals;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.Var;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Main run in a JVM of its own, in a given folder: its exit code and its console output; and the
 * records of the work files it writes.
 */
public final class MainProcess {

    public final int exit;
    public final String output;

    private MainProcess(int exit, String output) {
        this.exit = exit;
        this.output = output;
    }

    public static MainProcess run(File dir, String... args) throws Exception {
        return run(dir, new String[0], args);
    }

    /**
     * @param jvmArgs options of the JVM that runs Main, e.g. -Dfile.encoding=US-ASCII
     */
    public static MainProcess run(File dir, String[] jvmArgs, String... args) throws Exception {
        // Starts the java binary of the running JVM with the same class path, so the child runs
        // the very classes under test.
        List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java")
                .getPath()));
        cmd.addAll(Arrays.asList(jvmArgs));
        cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), Main.class.getName()));
        cmd.addAll(Arrays.asList(args));
        // The directory makes relative paths such as osm/ land in dir; stderr is merged so one
        // stream holds all console output.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        // All output is read before waitFor; if nothing drained the pipe, a chatty child could
        // block on a full buffer and never exit.
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new MainProcess(p.waitFor(), output);
    }

    /**
     * @return the output of a run that must exit with 0
     */
    public static String runOk(File dir, String... args) throws Exception {
        MainProcess main = run(dir, args);
        // The console output is the failure message, so a failed run shows what Main printed.
        assertEquals(main.output, 0, main.exit);
        return main.output;
    }

    /**
     * @return the records of a work file: a header byte, then records of the type up to its end
     */
    public static <T extends Var<?>> List<T> readRecords(File file, Class<T> type) throws Exception {
        List<T> list = new ArrayList<T>();
        InStream in = new InStreamDisk(file);
        // Skips the header byte; every remaining byte up to the end belongs to records.
        in.readByte();
        while (!in.isEof()) {
            // The record type needs a no-argument constructor; one fresh instance is read per
            // record.
            T t = type.getDeclaredConstructor().newInstance();
            t.readFromStream(in);
            list.add(t);
        }
        in.close();
        return list;
    }
}
