/*
 * Builds one run configuration by layering properties from several sources, then turns them into
 * resolved objects: input files and directories, a source URL, a work directory, pluggable
 * classes, log writers and preloaded beans. A static initializer first scans plugin directories
 * for jars, builds one shared class loader over them, registers fixed serialization type codes and
 * installs a handler for "classpath" URLs, so all later dynamic loading goes through that loader.
 * The constructor merges self-registration resources, command-line arguments, the config file,
 * case-specific keys and an optional custom configurer, reapplying the command line so it keeps
 * priority. Only after the properties settle are members, classes, the graph file, loggers, extra
 * type codes and beans derived from them; any failure during construction is logged as fatal and
 * ends the process.
 */
package de.cm.osm2po;

import de.cm.osm2po.converter.GraphBuilder;
import de.cm.osm2po.converter.graph.DefaultGraphBuildInterceptor;
import de.cm.osm2po.converter.graph.GraphBuildInterceptor;
import de.cm.osm2po.converter.joiner.DefaultJoinFilter;
import de.cm.osm2po.converter.joiner.JoinFilter;
import de.cm.osm2po.converter.parser.OsmParser;
import de.cm.osm2po.converter.parser.OsmXmlParser;
import de.cm.osm2po.converter.parser.QuickNet;
import de.cm.osm2po.converter.tiler.DefaultNodeTagResolver;
import de.cm.osm2po.converter.tiler.DefaultRelationTagResolver;
import de.cm.osm2po.converter.tiler.DefaultWayTagResolver;
import de.cm.osm2po.converter.tiler.NodeTagResolver;
import de.cm.osm2po.converter.tiler.RelationTagResolver;
import de.cm.osm2po.converter.tiler.Tile;
import de.cm.osm2po.converter.tiler.TileManager;
import de.cm.osm2po.converter.tiler.WayTagResolver;
import de.cm.osm2po.extensions.BndExtension;
import de.cm.osm2po.extensions.DbExtension;
import de.cm.osm2po.extensions.MlgExtension;
import de.cm.osm2po.extensions.PoiExtension;
import de.cm.osm2po.extensions.SndExtension;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.logging.LogConsoleWriter;
import de.cm.osm2po.logging.LogFileWriter;
import de.cm.osm2po.logging.LogWriter;
import de.cm.osm2po.misc.ArrayUtils;
import de.cm.osm2po.misc.Props;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.Edge;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.model.Membership;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.model.OsmPolygon;
import de.cm.osm2po.model.OsmRelation;
import de.cm.osm2po.model.OsmWay;
import de.cm.osm2po.model.Restriction;
import de.cm.osm2po.model.SegmentedWay;
import de.cm.osm2po.model.Vertex;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.postp.PostProcessor;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarBean;
import de.cm.osm2po.primitives.VarTypeDesk;
import de.cm.osm2po.routing.AbstractRouter;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.OverlayEdge;
import de.cm.osm2po.routing.OverlayNode;
import de.cm.osm2po.routing.OverlayVertexRouter;
import de.cm.osm2po.routing.RoutingResultSegment;
import de.cm.osm2po.routing.VertexRouter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.sql.Connection;
import java.sql.Driver;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Iterating a Config yields the property keys of its Props, which loadBeans and openDbConnection
 * scan by prefix.
 */
public class Config implements Iterable<String> {

    /**
     * Starts on stderr at INFO in stash mode; the constructor flushes it and leaves stash mode
     * once the configured writers exist.
     */
    private Log log;
    private Props props;
    private String command;
    private String prefix;
    /**
     * Defaults to a directory named after the prefix, relative to the current directory; it is
     * only created when getWorkDir is called.
     */
    private File workDir;
    /**
     * Held in bytes; the reservedXmx property is given in megabytes and converted in
     * overrideSimpleMembersFromProperties.
     */
    private long reservedXmx;
    /**
     * Set from the file or remoteFile property, or otherwise taken from the first entry of files;
     * may stay null.
     */
    private URL sourceFile;

    private Class<? extends WayTagResolver> wayTagResolverClass;
    private Class<? extends NodeTagResolver> nodeTagResolverClass;
    private Class<? extends RelationTagResolver> relationTagResolverClass;
    private Class<? extends GraphBuildInterceptor> graphBuildInterceptorClass;
    private Class<? extends JoinFilter> joinFilterClass;
    /**
     * Keyed by router index; defaults occupy 0 and 1, and router.N.class properties add entries or
     * replace them.
     */
    private Map<Integer, Class<? extends AbstractRouter<?>>> routerClassMap = new HashMap<Integer, Class<? extends AbstractRouter<?>>>();
    /**
     * A TreeMap, so iterating it yields post processors in ascending postp index order, e.g.
     * postp.-1 before postp.0 before postp.5.
     */
    private Map<Integer, Class<? extends PostProcessor>> postProcessorClassMap = new TreeMap<Integer, Class<? extends PostProcessor>>();
    private List<File> files = new ArrayList<File>();
    private List<File> dirs = new ArrayList<File>();
    /**
     * Keyed by a lower-cased file-name suffix; getOsmParserClass picks an entry whose key the URI
     * ends with.
     */
    private Map<String, Class<? extends OsmParser>> osmParserClassMap = new HashMap<String, Class<? extends OsmParser>>();
    /**
     * Replaced during construction by the beans from loadbean.* properties; putBean and deleteBean
     * change it afterwards, and close clears the beans' contents.
     */
    private Map<String, VarBean> beanMap = new HashMap<String, VarBean>();

    /**
     * Used for every dynamic class and resource lookup in this class, including the classpath URL
     * handler; its parent is Config's own loader, so core classes resolve before plugin copies.
     */
    private static ClassLoader classLoader;
    /**
     * Builds the key stem of a post processor, e.g. POSTP(3) gives "postp.3", to which
     * overrideClassesFromProperties appends ".class".
     */
    public static final String POSTP (int index) {
        return "postp." + index;
    }

    private static URL[] jarUrls;

    /** Find plugins and lets them be used as classpath for dynamic class loading */
    static {
        // Order matters: the jars must be known before the loader is built, and the loader must
        // exist before registerTypes or any plugin lookup runs.
        jarUrls = findPluginJars();
        classLoader = URLClassLoader.newInstance(jarUrls, Config.class.getClassLoader());
        registerTypes();
        // The JVM accepts a stream handler factory only once per process, and a second call throws
        // an Error; the static initializer runs this once per loaded Config class.
        URL.setURLStreamHandlerFactory(new ClassPathStreamHandlerAndFactory());
    }

    /**
     * Logs each jar found by findPluginJars, including jars extracted from inside plugin jars.
     */
    public static void logInfoJarUrls (Log log) {
        for (URL plugin : jarUrls) {
            log.info("Plugin " + plugin.getFile() + " loaded");
        }
    }

    /**
     * Resolves and initializes the class through the plugin loader, so both core classes and
     * classes inside plugin jars are reachable by name.
     */
    public static Class<?> loadClass(String className) throws ClassNotFoundException {
        return Class.forName(className, true, classLoader);
    }

    /**
     * Looks up the resource through the plugin loader, so resources inside plugin jars are found
     * as well as core ones.
     */
    public static InputStream getResourceAsStream(String resourcePath) {
        return classLoader.getResourceAsStream(resourcePath);
    }

    /**
     * Set only after every registration succeeded, so an exception part way through leaves it
     * false and a later call retries the whole list.
     */
    private static boolean typesRegistered = false;

    /**
     * Assigns a fixed byte code, running from -11 to -34, to each core model, routing, extension
     * and parser class; registerVarTypes adds further codes from varType.N properties after the
     * properties are final.
     */
    public static void registerTypes() {
        if (typesRegistered) {
            return;
        }
        VarTypeDesk.registerType((byte) -11, LatLon.class);
        VarTypeDesk.registerType((byte) -12, OsmNode.class);
        VarTypeDesk.registerType((byte) -13, OsmWay.class);
        VarTypeDesk.registerType((byte) -14, OsmRelation.class);
        VarTypeDesk.registerType((byte) -15, Node.class);
        VarTypeDesk.registerType((byte) -16, Way.class);
        VarTypeDesk.registerType((byte) -17, Vertex.class);
        VarTypeDesk.registerType((byte) -18, SegmentedWay.class);
        VarTypeDesk.registerType((byte) -19, LatLons.class);
        VarTypeDesk.registerType((byte) -20, Edge.class);
        VarTypeDesk.registerType((byte) -21, RoutingResultSegment.class);
        VarTypeDesk.registerType((byte) -22, Tile.class);
        VarTypeDesk.registerType((byte) -23, TileManager.class);
        VarTypeDesk.registerType((byte) -24, OverlayNode.class);
        VarTypeDesk.registerType((byte) -25, OverlayEdge.class);
        VarTypeDesk.registerType((byte) -26, Membership.class);
        VarTypeDesk.registerType((byte) -27, OsmPolygon.class);
        VarTypeDesk.registerType((byte) -28, Restriction.class);

        VarTypeDesk.registerType((byte) -29, MlgExtension.class);
        VarTypeDesk.registerType((byte) -30, SndExtension.class);
        VarTypeDesk.registerType((byte) -31, BndExtension.class);
        VarTypeDesk.registerType((byte) -32, PoiExtension.class);
        VarTypeDesk.registerType((byte) -33, DbExtension.class);

        VarTypeDesk.registerType((byte) -34, QuickNet.class);

        typesRegistered = true;
    }

    @Override
    public final Iterator<String> iterator() {
        return props.iterator();
    }

    public Config(String ... args) {
        this(null, args);
    }

    /**
     * Concatenates both arrays with args1 first, so a caller can put fixed arguments ahead of user
     * arguments; both feed mainArgsToProps.
     */
    public Config(String[] args1, String ... args2) {
        try {

            String[] args = ArrayUtils.stringArrayConcat(args1, args2); // combine args

            log = Log.stderr(Log.INFO).stashMode(true);

            props = new Props();

            initMemberDefaults();
            readSelfRegistriesIntoProperties();
            // The command-line properties are merged before the config file is read so that config
            // or case given on the command line can choose which file is read, and again
            // afterwards so the command line overrides the file's values.
            Properties cliProps = mainArgsToProps(args);
            props.putAll(cliProps);
            readConfigFileIntoProperties();
            props.putAll(cliProps); // Command line args wins

            // Defaults case to "default"; a value such as "a-b" is split on "-" into the trimmed
            // names "a" and "b", which copyCase receives.
            props.setProperty("case", getProperty("case", "default"));
            String [] cases = getProperty("case").split("-");
            for (int i = 0; i < cases.length; i++) {
                cases[i] = cases[i].trim();
            }
            // Key expansion runs before case copying, and both before the configurer, so the
            // configurer sees the case-resolved keys.
            props = props.expandKeys();
            props = props.copyCase(cases);

            // after expanding and "case" nodes are processed
            callCustomConfigurer();
            // Reapplies the command line a third time so that values the configurer changed cannot
            // override explicit arguments.
            props.putAll(cliProps); // again couse configurer may alter cli.settings

            // Core properties are written after the configurer and command line, so core.* always
            // reflects this run and cannot be overridden by either.
            addCoreProps();
            // Prefix and workDir must be settled before files and classes; findGraphFile then
            // relies on sourceFile and files set by the calls just before it.
            overrideSimpleMembersFromProperties();
            overrideFilesAndDirsFromProperties();
            overrideClassesFromProperties();

            // The return value is not kept here; the call matters for its side effect of setting
            // graph.file and graph.dir.
            findGraphFile();

            // Runs after the properties are final, because each writer is opened with this Config
            // and can read its own settings from it.
            overrideLoggersFromProperties();

            registerVarTypes();

            // loadBeans reads loadbean.* keys through this Config's iterator, so it must run after
            // all property changes.
            beanMap = loadBeans("loadbean.");

            // Messages buffered since construction began are written to the configured writers
            // here.
            log.stashFlush().stashMode(false);

        }
        catch (Throwable t) {
            // Any Throwable, including errors from class loading, is flushed and logged as fatal,
            // writers are closed and the process exits with status -1, so callers never receive a
            // half-built Config.
            log.stashFlush().stashMode(false).fatal(t);
            log.closeAllWriters();
            System.exit(-1);
        }

    }

    /**
     * Clears each bean's contents but leaves the entries in beanMap, then closes all log writers.
     */
    public final void close() {
        log.progress("Closing Config");
        clearBeans();
        log.info("Config closed at " + Utils.TS());
        log.closeAllWriters();
    }

    @Override
    public final String toString() {
        return props.toString();
    }

    public final String getRawProperty(String key) {
        return props.getRawProperty(key);
    }

    public final String getProperty(String key) {
        return props.getProperty(key);
    }

    public final Props getProps() {
        return props;
    }

    public final Log getLog() {
        return log;
    }

    public final String getProperty(String key, String defaultValue) {
        return props.getProperty(key, defaultValue);
    }

    /**
     * Returns the live list rather than a copy, so changes by callers are seen by findGraphFile
     * and any other user of this Config.
     */
    public final List<File> getFiles() {
        return files;
    }

    public final List<File> getDirs() {
        return dirs;
    }

    public final URL getSourceFile() {
        return sourceFile;
    }

    public final String getPrefix() {
        return prefix;
    }

    public final String getCommand() {
        return command;
    }

    public final long getReservedXmx() {
        return reservedXmx;
    }

    /**
     * Returns the live map; callers can see and change the routers registered here.
     */
    public final Map<Integer, Class<? extends AbstractRouter<?>>> getRouterClasses() {
        return routerClassMap;
    }

    public final Class<? extends WayTagResolver> getWayTagResolverClass() {
        return wayTagResolverClass;
    }

    public final Class<? extends NodeTagResolver> getNodeTagResolverClass() {
        return nodeTagResolverClass;
    }

    public final Class<? extends RelationTagResolver> getRelationTagResolverClass() {
        return relationTagResolverClass;
    }

    public final Class<? extends GraphBuildInterceptor> getGraphBuildInterceptorClass() {
        return graphBuildInterceptorClass;
    }

    public final Class<? extends JoinFilter> getJoinFilterClass() {
        return joinFilterClass;
    }

    public final Map<Integer, Class<? extends PostProcessor>> getPostProcessorClassMap() {
        return postProcessorClassMap;
    }

    /**
     * Classifies each argument: an existing file joins the comma-separated files list, an existing
     * directory joins dirs, an http or https URL becomes remoteFile, "key=value" sets key, and
     * anything else sets the key to "true". Existence is checked first, so an argument naming an
     * existing path is never parsed as key=value. For example, "prefix=at verbose" gives prefix=at
     * and verbose=true, while "=x" has its equals sign at position 0 and becomes key "=x" with
     * value "true". For a repeated key the last argument wins.
     */
    public static Properties mainArgsToProps (String[] args) {
        Properties props = new Properties();
        String files = null;
        String dirs = null;
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                String key = args[i].trim();
                File file = new File(key);
                if (file.exists()) {
                    if (file.isFile()) {
                        if (null == files) files = ""; else files += ",";
                        // Absolute paths are stored so later resolution does not depend on a
                        // changed working directory or on base-directory entries.
                        files += file.getAbsolutePath();
                    }
                    else { // dir
                        if (null == dirs) dirs = ""; else dirs += ",";
                        dirs += file.getAbsolutePath();
                    }
                }
                else { // file.exists() false
                    String val = "true";
                    if (key.startsWith("http://") || key.startsWith("https://")) {
                        val = key;
                        key = "remoteFile";
                    }
                    else {
                        int equalsSignPos = key.indexOf('=');
                        if (equalsSignPos > 0) {
                            val = key.substring(equalsSignPos+1);
                            key = key.substring(0, equalsSignPos);
                        }
                    }
                    props.setProperty(key.trim(), val.trim());
                }
            }
        }
        if (files != null) props.setProperty("files", files);
        if (dirs != null) props.setProperty("dirs", dirs);
        return props;
    }

    /**
     * Sets the values used when no property overrides them; called before any property source is
     * read.
     */
    private void initMemberDefaults () {
        nodeTagResolverClass = DefaultNodeTagResolver.class;
        relationTagResolverClass = DefaultRelationTagResolver.class;
        wayTagResolverClass = DefaultWayTagResolver.class;
        graphBuildInterceptorClass = DefaultGraphBuildInterceptor.class;
        joinFilterClass = DefaultJoinFilter.class;

        osmParserClassMap.put("osm", OsmXmlParser.class);

        prefix = "osm";
        workDir = new File(prefix);
        // 32 × 1048576 bytes.
        reservedXmx = 33554432L; // 32 MB
        command = null;

        // Router indexes 0 and 1 are preset; router.0.class or router.1.class replaces them.
        routerClassMap.put(0, VertexRouter.class);
        routerClassMap.put(1, OverlayVertexRouter.class);
    }

    /**
     * Collects jar URLs from three candidate directories in order, and for each jar other than the
     * core jar, adds the jar itself followed by any jars it newly extracts from its contents. A
     * URLClassLoader searches its URLs in order, so this order decides which copy of a class wins.
     * Jars extracted on an earlier run already lie in the scanned directory, so they are then
     * picked up as ordinary jars.
     */
    private static URL[] findPluginJars() {
        Vector<URL> urls = new Vector<URL>();

        File [] pluginDirs = {
                Utils.findFileOrDir("osm2po-plugins", false),
                Utils.findFileOrDir("osm2po-lib", false),
                Utils.getJarDir()
        };

        // the core jar itself is skipped, whatever its name is
        File coreJar = Utils.getJarFile();
        // When the code does not run from a jar, the name is null and equalsIgnoreCase(null) is
        // false, so no jar is skipped.
        String coreJarName = null == coreJar ? null: coreJar.getName();

        for (int p = 0; p < pluginDirs.length; p++) {
            if (null != pluginDirs[p]) {
                File[] libDirFiles = pluginDirs[p].listFiles();
                // Any exception while scanning or extracting is rethrown unchecked, which aborts
                // the static initializer so that Config cannot be used.
                try {
                    for (int i = 0; i < libDirFiles.length; i++) {
                        File file = libDirFiles[i];
                        if (file.isFile() && file.getName().endsWith(".jar")
                                && !file.getName().equalsIgnoreCase(coreJarName))
                        {
                            List<File> jarFiles = extractJarsInJar(file);
                            // The outer jar goes first, ahead of the jars extracted from it.
                            jarFiles.add(0, file);
                            for (File jarFile : jarFiles) {
                                urls.add(new URL("file:" + jarFile.getAbsolutePath()));
                            }
                        }
                    }
                }
                catch(Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }

        URL[] urlArr = new URL[urls.size()];
        for (int i = 0; i < urls.size(); i++) {
            urlArr[i] = urls.get(i);
        }
        return urlArr;
    }

    /**
     * Copies each ".jar" entry of the given jar, flattened to its base name, into the outer jar's
     * directory, e.g. entry "lib/x.jar" in plugins/p.jar becomes plugins/x.jar. Files that already
     * exist are neither overwritten nor returned, so the list holds only jars written by this
     * call.
     */
    private static List<File> extractJarsInJar (final File jarFile) throws Exception {
        List<File> jarList = new ArrayList<File>();
        ZipInputStream zipIs = new ZipInputStream(new FileInputStream(jarFile));
        for (ZipEntry entry = zipIs.getNextEntry(); entry != null; entry = zipIs.getNextEntry()) {
            String name = entry.getName();
            if (name.endsWith(".jar")) {
                name = name.substring(name.lastIndexOf("/") + 1);
                File extJarFile = new File(jarFile.getParentFile(), name);
                if (!extJarFile.exists()) { // TODO: Clean up worklib jars at every start
                    byte[] buf = new byte[4096];
                    FileOutputStream fos = new FileOutputStream(extJarFile);
                    // After getNextEntry, read returns only the current entry's bytes and then -1,
                    // so each copy stops at its entry's end.
                    for (int n = zipIs.read(buf); n != -1; n = zipIs.read(buf)) {
                        fos.write(buf, 0, n);
                    }
                    fos.close();
                    jarList.add(extJarFile);
                }
            }
        }
        zipIs.close();
        return jarList;
    }

    /**
     * Merges every osm2po.selfreg resource visible to the plugin loader, from core and plugin jars
     * alike; keys from later resources overwrite earlier ones. Errors are logged rather than
     * thrown, but because the loop is inside the try, resources after a failing one are not read.
     */
    private void readSelfRegistriesIntoProperties () {
        final String REG = "osm2po.selfreg";

        InputStream is;
        Props regProps;

        try {
            Enumeration<URL> resources = classLoader.getResources(REG);
            while (resources.hasMoreElements()) {
                URL url = resources.nextElement();
                is = url.openStream();
                regProps = new Props();
                regProps.load(is);
                is.close();
                log.debug("Registered Properties in\n" + url + ":\n" + regProps);
                props.putAll(regProps);
            }
        }
        catch(Throwable t) {
            log.error(t);
        }
    }

    private void readConfigFileIntoProperties() throws Throwable {
        final String CONFIG = "osm2po.config";

        URL url = null;
        File file;

        // Uses config.<case> when set, else config; case is only defaulted after this method, so
        // without a case from the command line or self-registries the key looked up is
        // "config.null".
        String extConf = getProperty("config." + getProperty("case"), getProperty("config"));

        if (extConf != null) {
            // An explicitly empty config value disables file loading entirely and skips every
            // fallback below.
            if ("".equals(extConf.trim())) {
                log.warn("Config file disabled");
                return;
            }
            try {
                // The value is tried as a URL, then as an existing path, then through
                // Utils.findFileOrDir, then as a plugin-loader resource; if none resolves, nothing
                // is loaded.
                url = new URL(extConf);
            }
            catch (MalformedURLException e) {
                file = new File(extConf);
                if (file.exists()) {
                    url = file.toURI().toURL();
                }
                else {
                    // try to find fn in local host
                    File localFile = Utils.findFileOrDir(extConf, true);
                    if (localFile != null) {
                        url = localFile.toURI().toURL();
                    }
                    else {
                        url = classLoader.getResource(extConf);
                    }
                }
            }
            if (null == url) {
                log.error("config=" + extConf + " not found");
                return;
            }
        }

        // Without an explicit config, the search order is the conf directory under catalina.base,
        // a local search, the plugin loader, and finally a resource beside this class.
        if (null == url) {
            String catalina = System.getProperty("catalina.base");
            if (catalina != null) {
                File catalinaConf = new File(catalina + "/conf/" + CONFIG);
                if (catalinaConf.exists()) {
                    url = catalinaConf.toURI().toURL();
                }
            }
        }
        if (null == url) {
            // try to find cfg in local dirs
            File localFile = Utils.findFileOrDir(CONFIG, true);
            if (localFile != null) {
                url = localFile.toURI().toURL();
            }
        }
        if (null == url) {
            url = classLoader.getResource(CONFIG);
        }
        if (null == url) {
            // A relative name passed to Class.getResource resolves inside this class's package,
            // i.e. de/cm/osm2po/osm2po.config.
            url = Config.class.getResource(CONFIG);
        }

        if (null == url) {
            log.error("No configruation file found!");
        }
        else {
            try {
                log.info  ("Reading Configuration from " + url);
                InputStream is = url.openStream();
                props.load(is);
                is.close();
                // config.dir and config.file are only set when the configuration came from a local
                // file, not from a jar or a remote URL.
                if ("file".equals(url.getProtocol())) {
                    file = new File(url.getPath());
                    props.setProperty("config.dir", file.getParent());
                    props.setProperty("config.file", file.getName());
                }
            }
            catch(Throwable t) {
                throw t;
            }
        }
    }

    /**
     * Loads the class named by configurer.class through the plugin loader and calls its
     * no-argument constructor; a missing class or one that is not a Configurer throws, which ends
     * construction.
     */
    private void callCustomConfigurer () throws Exception {
        Configurer configurer = null;
        String configClass = getProperty("configurer.class");
        if (configClass != null) {
            configurer = (Configurer) loadClass(configClass).getDeclaredConstructor().newInstance();
        }
        if (configurer != null) {
            log.info("Using additional config from " + configurer.getClass().getSimpleName());
            configurer.configure(props);
        }
    }

    @SuppressWarnings("unchecked")
    private void overrideLoggersFromProperties() {
        log.closeAllWriters();

        int logLevel = Log.translateLogLevel(getProperty("log.level", "debug"));
        boolean logThread = Boolean.valueOf(getProperty("log.thread", "false"));
        log.setLogLevel(logLevel);
        log.setLogThread(logThread);


        String writerClass;
        String logClassKey;

        boolean writerExists = false;

        for (int i = 0; i < 100; i++) {
            logClassKey = "log." + i + ".class";
            writerClass = props.getProperty(logClassKey);
            if (writerClass != null) {
                writerClass = writerClass.trim();
                try {
                    if ("".equals(writerClass)) {
                        log.warn(logClassKey + " disabled");
                    }
                    else {
                        Class<? extends LogWriter> lwClazz = (Class<? extends LogWriter>) loadClass(writerClass);
                        log.addLogWriter(lwClazz.getDeclaredConstructor().newInstance().open(this,i));
                        writerExists = true;
                    }
                }
                catch (Throwable t) {
                    log.fatal(t);
                }
            }
        }
        if (!writerExists) {
            log.addLogWriter(new LogConsoleWriter().open(this,0));
            log.addLogWriter(new LogFileWriter().open(this,1));
        }

    }

    private void overrideFilesAndDirsFromProperties() throws Throwable {

        // The lists are only non-empty if this already ran; they are cleared so a second run does
        // not add entries twice.
        if (!dirs.isEmpty()) {
            log.error("Config: OverrideDirs called again. Clearing internal dir-List");
            dirs.clear();
        }

        if (!files.isEmpty()) {
            log.error("Config: OverrideFiles called again. Clearing internal file-List");
            files.clear();
        }

        String strDirs = props.getProperty("dirs");
        if (strDirs != null) {
            String baseDir = null;
            for (String strDir : strDirs.split(",")) {
                strDir = strDir.trim();
                if (strDir.startsWith("*")) {
                    baseDir = strDir.substring(1).trim();
                }
                else {
                    File dir = new File(baseDir, strDir);
                    if (dir.isDirectory()) {
                        dirs.add(dir);
                    }
                    else {
                        log.warn(dir.getAbsolutePath() + " not found");
                    }
                }
            }
        }

        String strFiles = props.getProperty("files");
        if (strFiles != null) {
            String baseDir = null;
            for (String strFile : strFiles.split(",")) {
                strFile = strFile.trim();
                if (strFile.startsWith("*")) {
                    baseDir = strFile.substring(1).trim();
                }
                else {
                    File file = new File(baseDir, strFile);
                    if (file.isFile()) {
                        files.add(file);
                    }
                    else {
                        log.warn(file.getAbsolutePath() + " not found");
                    }
                }
            }
        }

        // Set source file from file=test.osm (URL, local file or classpath resource)
        // or remoteFile=http://host.example/test.osm

        String sourcePath = getProperty("file", getProperty("remoteFile"));
        if (sourcePath != null) {
            try {
                sourceFile = new URL(sourcePath);
            }
            catch (Exception ignore) {
                File localFile = new File(sourcePath);
                if (localFile.isFile()) {
                    sourceFile = localFile.toURI().toURL();
                }
                else {
                    sourceFile = classLoader.getResource(sourcePath);
                }
            }
        }
        // Without an explicit source, the first existing file becomes the source and leaves the
        // list, e.g. arguments "a.osm b.gph" give sourceFile a.osm and files [b.gph].
        if (null == sourceFile && files.size() > 0) {
            sourceFile = files.get(0).getAbsoluteFile().toURI().toURL();
            files.remove(0);
        }
    }

    /**
     * The prefix property wins over the default; without it the default is written back so the
     * prefix property always holds the value in use. workDir defaults to the prefix and is stored
     * back as an absolute path. reservedXmx is read in megabytes, e.g. 64 becomes 67108864 bytes;
     * a non-numeric value throws NumberFormatException, which ends construction.
     */
    private void overrideSimpleMembersFromProperties () throws Throwable {

        String strPrefix = props.getProperty("prefix");
        if (strPrefix != null) {
            prefix = strPrefix.trim();
        }
        else {
            props.setProperty("prefix", prefix);
        }

        String strDir = props.getProperty("workDir", prefix);
        workDir = new File(strDir.trim());
        // store the absolute path back in the properties
        props.setProperty("workDir",workDir.getAbsolutePath());


        String strCommand = props.getProperty("cmd");
        if (strCommand != null) {
            command = strCommand.trim();
        }

        String strReservedXmx = props.getProperty("reservedXmx");
        if (strReservedXmx != null) {
            reservedXmx = Long.valueOf(strReservedXmx) * 1048576L; // MB
        }
    }

    /**
     * Creates the directory, with its parents, on first access if it does not exist yet.
     */
    public File getWorkDir() {
        if (!workDir.exists()) {
            workDir.mkdirs();
        }
        return workDir;
    }

    /**
     * Returns the first registered parser whose suffix key the URI ends with, falling back to
     * OsmXmlParser. Keys are lower-cased when registered but the URI is not, so "MAP.OSM" does not
     * match "osm" and gets the fallback. When several keys match, the winner depends on HashMap
     * iteration order.
     */
    public Class<? extends OsmParser> getOsmParserClass(String uri) {
        Class<? extends OsmParser> osmParserClass = OsmXmlParser.class;
        for (Map.Entry<String, Class<? extends OsmParser>> entry : osmParserClassMap.entrySet()) {
            String key = entry.getKey();
            if (uri.endsWith(key)) {
                return entry.getValue();
            }
        }
        return osmParserClass;
    }

    /**
     * Written after the configurer, so core.* values always describe this run; core.domain is an
     * empty string when the jar directory cannot be determined.
     */
    private void addCoreProps () {
        Date now = new Date();
        DateFormat fd = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat ft = new SimpleDateFormat("HH:mm");

        props.setProperty("core.timestamp", "" + System.currentTimeMillis());
        props.setProperty("core.date", fd.format(now));
        props.setProperty("core.time", ft.format(now));
        props.setProperty("core.version", Version.getVersion());
        File domainDir = Utils.getJarDir();
        String coreDomain = null == domainDir ? "" : domainDir.getAbsolutePath();
        props.setProperty("core.domain", coreDomain);
    }

    /**
     * Checks all 256 byte values for a varType.N property and registers the named class under code
     * N through the plugin loader, e.g. varType.5 registers its class as code 5. A failing entry
     * is logged and the rest are still processed.
     */
    private void registerVarTypes() {
        for (int i = Byte.MIN_VALUE; i <= Byte.MAX_VALUE; i++) {
            String key = "varType." + i;
            String val = props.getProperty(key);
            if (val != null) {
                try {
                    VarTypeDesk.registerType((byte) i, val, classLoader);
                }
                catch(Throwable t) {
                    log.error(t);
                }
            }
        }
    }

    /**
     * Picks the graph file in order of precedence: the source file if it is local and a valid
     * graph, then the first ".gph" entry of files that is a valid graph, then the default path
     * from GraphBuilder.GRAPH_FILE. Only the last step logs an error when nothing is found. On
     * success, graph.file and graph.dir are set as absolute paths.
     */
    public File findGraphFile () {

        File graphFile = null;

        if (sourceFile != null && "file".equals(sourceFile.getProtocol())) {
            graphFile = new File(sourceFile.getPath()); // maybe graph
            if (!Graph.isGraphFile(graphFile)) {
                graphFile = null; // sourceFile is no graph
            }
        }

        if (null == graphFile) {
            for (File file : getFiles()) {
                if (file.getName().endsWith(".gph")) {
                    if (Graph.isGraphFile(file)) {
                        graphFile = file;
                        break;
                    }
                }
            }
        }
        if (null == graphFile) {
            graphFile = GraphBuilder.GRAPH_FILE(this);
            if (!Graph.isGraphFile(graphFile)) {
                if (log != null) log.error("Graphfile not found. Expected default is: " + graphFile.getAbsoluteFile());
                graphFile = null;
            }
        }


        if (graphFile != null) {
            props.setProperty("graph.file", graphFile.getAbsolutePath());
            props.setProperty("graph.dir", graphFile.getParentFile().getAbsolutePath());
        }

        return graphFile;
    }

    /**
     * Never replaces an existing entry; returns false when the name is already present, even if it
     * maps to null.
     */
    public boolean putBean(String name, VarBean bean) {
        if (beanMap.containsKey(name)) return false;
        beanMap.put(name, bean);
        return true;
    }

    public VarBean getBean(String name) {
        return beanMap.get(name);
    }

    /**
     * Removes the bean and clears its contents; an unknown name does nothing.
     */
    public void deleteBean(String name) {
        VarBean varBean = beanMap.remove(name);
        if (varBean != null) {
            varBean.clear();
        }
    }


    /**
     * Clears the contents of every bean but keeps the entries, so getBean still returns the
     * cleared beans afterwards.
     */
    public void clearBeans() {
        for (Map.Entry<String, VarBean> entry : beanMap.entrySet()) {
            VarBean bean = entry.getValue();
            if (bean != null) {
                bean.clear();
            }
        }
    }

    /**
     * Loads one bean per property under the prefix whose value names an existing file.
     * "prefix.name" reads a whole VarBean, while "prefix.name.type" reads a single Var of the
     * registered byte code, e.g. "loadbean.roads.5" reads a Var of code 5 into bean "roads".
     * Missing files are skipped without a message, parts after the type are ignored, and a
     * non-numeric type throws NumberFormatException. For a duplicate name the first one seen is
     * kept, and which one that is depends on property iteration order.
     */
    public final Map<String, VarBean> loadBeans(String prefixWithDot) {
        Map<String, VarBean> map = new HashMap<String, VarBean>();
        for (String key : this) {
            if (key.startsWith(prefixWithDot)) {
                String payload = key.substring(prefixWithDot.length());
                String[] parts = payload.split("\\.");

                String name = parts[0].trim();
                String type = parts.length > 1 ? parts[1].trim() : null;
                File file = new File(getProperty(key));

                if (file.isFile()) {
                    InStream inStream = new InStreamDisk(file);
                    VarBean varBean = null;
                    if (null == type) { // prefix.name
                        varBean = new VarBean().readFromStream(inStream);
                    }
                    else { // prefix.name.type, a single Var of the registered type
                        Var<?> var = VarTypeDesk.newInstanceOf(Byte.valueOf(type));
                        var.readFromStream(inStream);
                        varBean = new VarBean(var);
                    }
                    inStream.close();

                    if (map.containsKey(name)) {
                        log.info("Bean '" + name + "' already exists");
                    }
                    else {
                        map.put(name, varBean);
                        log.info("Bean '" + name + "' loaded from\n" + file.getPath());
                    }
                }
            }
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private void overrideClassesFromProperties () throws Throwable {

        String strWayTagResolverClass = props.getProperty("wayTagResolver.class");
        if (strWayTagResolverClass != null) {
            wayTagResolverClass = (Class<? extends WayTagResolver>) loadClass(strWayTagResolverClass.trim());
        }

        String strNodeTagResolverClass = props.getProperty("nodeTagResolver.class");
        if (strNodeTagResolverClass != null) {
            nodeTagResolverClass = (Class<? extends NodeTagResolver>) loadClass(strNodeTagResolverClass.trim());
        }

        String strRelationTagResolverClass = props.getProperty("relationTagResolver.class");
        if (strRelationTagResolverClass != null) {
            relationTagResolverClass = (Class<? extends RelationTagResolver>) loadClass(strRelationTagResolverClass.trim());
        }

        String strGraphBuildInterceptorClass = props.getProperty("graph.build.interceptor.class");
        if (strGraphBuildInterceptorClass != null) {
            graphBuildInterceptorClass = (Class<? extends GraphBuildInterceptor>) loadClass(strGraphBuildInterceptorClass.trim());
        }

        String strJoinFilterClass = props.getProperty("joinFilter.class");
        if (strJoinFilterClass != null) {
            joinFilterClass = (Class<? extends JoinFilter>) loadClass(strJoinFilterClass.trim());
        }


        // Covers every byte value, so postp and router indexes from -128 to 127 are accepted; a
        // router entry replaces the default at the same index.
        for (int i = Byte.MIN_VALUE; i <= Byte.MAX_VALUE; i++) {

            String key = POSTP(i) + ".class";
            String val = props.getProperty(key);
            if (val != null) {
                try {
                    Class<? extends PostProcessor> clazz = (Class<? extends PostProcessor>) loadClass(val.trim());
                    postProcessorClassMap.put(i, clazz);
                }
                catch (Exception e) {
                    log.warn(val + " not found");
                }
            }

            key = "router." + i + ".class";
            val = props.getProperty(key);
            if (val != null) {
                try {
                    Class<? extends AbstractRouter<?>> clazz = (Class<? extends AbstractRouter<?>>) loadClass(val.trim());
                    routerClassMap.put(i, clazz);
                }
                catch (Exception e) {
                    log.warn(val + " not found");
                }
            }

        }


        // An osmParser.<ext> key registers its class for the trimmed, lower-cased suffix, e.g.
        // osmParser.PBF registers "pbf" and replaces any existing parser for it.
        for (Map.Entry<Object, Object> entry : props.entrySet()) {
            String key = (String) entry.getKey();
            String val = (String) entry.getValue();

            String prefix = "osmParser.";
            if (key.startsWith(prefix)) {
                String extension = key.substring(prefix.length()).trim().toLowerCase();
                try {
                    Class<? extends OsmParser> clazz = (Class<? extends OsmParser>) loadClass(val.trim());
                    osmParserClassMap.put(extension, clazz);
                }
                catch (Exception e) {
                    log.warn(val + " not found");
                }
            }
        }
    }

    /**
     * A single object serves both as the factory and as the handler it returns.
     */
    private static class ClassPathStreamHandlerAndFactory
            extends URLStreamHandler
            implements URLStreamHandlerFactory
    {

        @Override
        public URLStreamHandler createURLStreamHandler(String protocol) {
            // Returning null for other protocols leaves the JVM's built-in handlers in charge of
            // them.
            return "classpath".equals(protocol) ? this : null;
        }

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            return new ClassPathURLConnection(url);
        }

        private static class ClassPathURLConnection extends URLConnection {

            public ClassPathURLConnection(URL url) {
                super(url);
            }

            @Override
            public void connect() throws IOException {
                // nothing to connect, the resource is opened in getInputStream()
            }

            @Override
            public InputStream getInputStream() throws IOException {
                // For "classpath:conf/a.txt" the file part is "conf/a.txt", looked up through the
                // plugin loader; a missing resource surfaces as an IOException from openStream.
                InputStream result = classLoader.getResourceAsStream(this.url.getFile());
                if (null == result) {
                    throw new MalformedURLException("Could not open InputStream for URL '" + url + "'");
                }
                return result;
            }
        }
    }

    /**
     * Uses <pfx>.driver and <pfx>.connect, with pfx defaulting to "db", and copies every
     * <pfx>.property.X key into the connection properties as X, so these can override the preset
     * user and password. For example, with prefix "gis", gis.property.password=x sets password to
     * x. The driver is loaded through the plugin loader and asked to connect directly rather than
     * through DriverManager. Per the JDBC contract, connect returns null when the driver does not
     * accept the URL.
     */
    public final Connection openDbConnection (String prefix) throws Exception {

        String pfx = null == prefix ? "db" : prefix;
        String drv = getProperty(pfx + ".driver", "org.postgresql.Driver");
        String con = getProperty(pfx + ".connect", "jdbc:postgresql://localhost:5432/osm2po");

        Properties dbprops = new Properties();

        dbprops.setProperty("user", "postgres");
        dbprops.setProperty("password", "postgres");

        String propPre = pfx + ".property.";
        int propPreLen = propPre.length();
        String prop,val;

        for (String key : this) {
            if (key.startsWith(propPre)) {
                val = getProperty(key);
                prop = key.substring(propPreLen);
                dbprops.setProperty(prop, val);
            }
        }

        Class<?> driverClazz = loadClass(drv);
        Driver driver = (Driver) driverClazz.getDeclaredConstructor().newInstance();
        return driver.connect(con, dbprops);
    }
}
