/*
 * Runs an embedded HTTPS server, and optionally a plain HTTP server, that answers commands against
 * a loaded road graph and serves static web files. startService reads the configuration, opens the
 * graph, loads filters, handlers, MIME types and path-to-command mappings, then starts the servers
 * with this object as the only context handler. Each request then goes through handle: path
 * normalization, command lookup from the query or a path mapping, filter pre-handling, handler
 * dispatch, then the index page, static files or a 404, with any failure turned into a localized
 * error body, and finally filter post-handling. checkResources and resourcesReleased share a set
 * of thread ids that caps concurrent heavy requests. stopService stops both servers and releases
 * the graph, proxy and filters.
 */
package de.cm.osm2po.service;

import com.sun.net.httpserver.Authenticator;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import de.cm.osm2po.Config;
import de.cm.osm2po.Version;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.reflection.JsonBuilder;
import de.cm.osm2po.routing.AbstractRouter;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.service.errors.ErrorEnum;
import de.cm.osm2po.service.errors.LangEnum;
import de.cm.osm2po.service.errors.ServiceException;
import de.cm.osm2po.service.handlers.DebugHandler;
import de.cm.osm2po.service.handlers.GeoHandler;
import de.cm.osm2po.service.handlers.PositionHandler;
import de.cm.osm2po.service.handlers.RouteHandler;
import de.cm.osm2po.service.handlers.StateHandler;
import de.cm.osm2po.service.handlers.TspHandler;
import de.cm.osm2po.service.security.SecurityHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Osm2poService implements HttpHandler, ServiceResourcesChecker {

	/**
	 * Both servers are nulled by stopService, so a second stop call skips them.
	 */
	private HttpServer httpServer;
	private HttpsServer httpsServer;
	private Config config;
	private Graph graph;
	private Log log;
	private File webDir;

	/**
	 * Maps a file extension including its dot, such as ".html", to a MIME type; filled from
	 * "service.mime*" keys.
	 */
	private Map<String, String> mimeTypeMap = new HashMap<String, String>();
	/**
	 * Maps a context-relative path such as "/route" to a command name; handler-proxy mappings are
	 * added first and configured "service.mapping.*" entries then replace any that share a path.
	 */
	private Map<String, String> cmdMappingMap = new HashMap<String, String>();
	/**
	 * Legacy handlers, asked in list order: configured ones first, then the defaults.
	 */
	private List<ServiceHandler> handlerList = new ArrayList<ServiceHandler>();
	/**
	 * Filters in ascending configuration index; pre-handling stops at the first filter that claims
	 * the request.
	 */
	private List<ServiceFilter> filterList = new ArrayList<ServiceFilter>();

	/**
	 * Ids of threads currently holding a heavy-request slot; read and written only inside the
	 * synchronized methods of this object.
	 */
	private Set<Long> heavyThreadIdSet = new HashSet<Long>();
	private int nMaxHeavyThreads;
	private ServiceResponse indexHtmlResponse;
	private ServiceHandlerProxy handlerProxy;

	/**
	 * When set, no graph, handlers or mappings are loaded and every request is answered with a
	 * maintenance error.
	 */
	private boolean offline;
	private boolean errorsAsText;
	/**
	 * Base URL of the last server started, with a trailing slash; the HTTP URL replaces the HTTPS
	 * one unless only SSL is enabled.
	 */
	private String httpUrl = null;

	public final String getHttpUrl() {
		return httpUrl;
	}

	public final Graph getGraph() {
		return graph;
	}

	public final File getWebDir() {
		return webDir;
	}

	public final Log getLog() {
		return log;
	}

	public final Config getConfig() {
		return config;
	}

	/**
	 * Returns only the first value sent for the header, or null when the header is absent or has
	 * no values.
	 */
	public static final String getHeaderValue(Headers h, String headerName) {
		List<String> lh = h.get(headerName);
		if (lh != null && lh.size() > 0) {
			return lh.get(0);
		}
		return null;
	}

	// Strips leading and trailing slashes and collapses doubled slashes,
	// except directly after a colon (e.g. "http://").
	private static String cleanPath(String s) {
		if (null == s) {
			return null;
		}
		char[] carr = s.toCharArray();
		int x = 0;
		int y = carr.length - 1;
		for (; x <= y && '/' == carr[x]; x++)
			;
		for (; y >= x && '/' == carr[y]; y--)
			;
		int n = 0;
		for (int z = x; z <= y; z++) {
			// Reads neighbours from the untouched string s rather than carr, because carr is
			// compacted in place and its earlier slots may already hold shifted characters; e.g.
			// "a//b" keeps 'a' and the first '/', drops the second because its predecessor is '/'
			// and the char two back is not ':', giving "a/b".
			if (z <= x || '/' != carr[z] || '/' != s.charAt(z - 1) || (z > x + 1) && ':' == s.charAt(z - 2))
				carr[n++] = carr[z];
		}
		return new String(carr, 0, n);
	}

	// Rejects request paths containing ".." segments.
	private static boolean isSafeResourcePath(String path) {
		// Splits on both forward and back slashes, so a ".." segment is caught with either
		// separator.
		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Any failure inside the try block stops whatever was already started and is rethrown wrapped
	 * in a RuntimeException; a missing graph file fails earlier, before anything is started.
	 */
	public final void startService(Config config) {

		this.offline = Boolean.valueOf(config.getProperty("service.offline"));
		this.errorsAsText = Boolean.valueOf(config.getProperty("service.errors.astext"));

		if (!offline) {
			File graphFile = config.findGraphFile();
			if (null == graphFile) {
				throw new IllegalStateException("Cannot start " + this.getClass().getSimpleName() + " without Graph.\n" + "USAGE EXAMPLE:\n"
						+ "java -jar osm2po.jar cmd=r path/to/graphFile.gph");
			}
			// The graph is opened before the try block, so its failure does not trigger
			// stopService.
			graph = openGraph(graphFile, config);
		}

		try {

			this.config = config;
			log = config.getLog();

			// Caps how many requests may hold a heavy slot at once (default 5); see
			// checkResources.
			nMaxHeavyThreads = Integer.parseInt(config.getProperty("service.threads.heavy", "5"));

			int nThreadPoolThreads = Integer.parseInt(config.getProperty("service.threads", "50"));
			webDir = findOrCreateWebDir(config);

			String strHost = config.getProperty("service.domain", "localhost");
			String strPort = config.getProperty("service.port", "8888");

			// The same authenticator instance, or null for none, is attached to both server
			// contexts.
			Authenticator auth = null;
			String authClassName = config.getProperty("service.auth.class");
			if (authClassName != null) {
				// noinspection unchecked
				Class<Authenticator> authClass = (Class<Authenticator>) Config.loadClass(authClassName);
				try {
					// Prefers a constructor taking the Config and falls back to the no-argument
					// constructor only when that one is missing.
					auth = authClass.getDeclaredConstructor(Config.class).newInstance(config);
				} catch (NoSuchMethodException e) {
					auth = authClass.getConstructor().newInstance();
				}
			}

			String webContext = config.getProperty("service.context", this.getClass().getSimpleName());
			// With the default context this yields "/Osm2poService"; surrounding slashes in the
			// configured value are normalized, e.g. "/api/" becomes "/api".
			webContext = "/" + cleanPath(webContext);
			int intPort = Integer.parseInt(strPort);
			// HTTPS always listens on the port after the configured one, e.g. 8888 for HTTP and
			// 8889 for HTTPS.
			int intPortSSL = intPort + 1;

			if (!offline) {
				log.progress("Initializing Filters and Handlers");
				boolean addDefaultHandlers = Boolean.valueOf(config.getProperty("service.handler.defaults", "true"));
				// Must run before initMimeAndMappings, which is why configured path mappings
				// override the proxy's own mappings for the same path.
				initFiltersAndHandlers(addDefaultHandlers);
				initMimeAndMappings();
			}

			log.progress("Starting Services");

			String ksPath = this.config.getProperty("service.ssl.keystore.path");
			String ksPass = this.config.getProperty("service.ssl.keystore.pass", "osm2po");

			// Uses a key store bundled on the classpath next to SecurityHelpers unless
			// "service.ssl.keystore.path" names a file.
			URL ksUrl = SecurityHelpers.class.getResource("osm2po.int");

			if (ksPath != null) {
				ksUrl = new File(ksPath).toURI().toURL();
			}

			this.httpsServer = HttpsServer.create();
			this.httpsServer.bind(new InetSocketAddress(strHost, intPortSSL), 0);
			this.httpsServer.createContext(webContext, this).setAuthenticator(auth);
            // Each server gets its own fixed pool, so with both servers up there are twice
            // "service.threads" workers.
            this.httpsServer.setExecutor(Executors.newFixedThreadPool(nThreadPoolThreads));

			this.httpsServer.setHttpsConfigurator(
					new HttpsConfigurator(SecurityHelpers.createSSLContextTLS(ksUrl, ksPass)));
			this.httpsServer.start();

			httpUrl = "https://" + strHost + ':' + intPortSSL + webContext;
			if (!httpUrl.endsWith("/")) {
				httpUrl += '/';
			}
			log.message(httpUrl + " STARTED - " + Utils.TS() + " - " + Utils.MB());

			boolean sslOnly = Boolean.valueOf(config.getProperty("service.ssl.only", "false"));
			if (!sslOnly) {
				httpServer = HttpServer.create();
				httpServer.bind(new InetSocketAddress(strHost, intPort), 0);
				httpServer.createContext(webContext, this).setAuthenticator(auth);
				httpServer.setExecutor(Executors.newFixedThreadPool(nThreadPoolThreads));
				httpServer.start();

				httpUrl = "http://" + strHost + ':' + intPort + webContext;
				if (!httpUrl.endsWith("/")) {
					httpUrl += '/';
				}
				log.message(httpUrl + " STARTED - " + Utils.TS() + " - " + Utils.MB());
			}

			if (offline) {
				log.message("Services are OFFLINE! - " + Utils.TS() + " - " + Utils.MB());
			}

			String indexHtml = config.getProperty("service.index.html", "osm2po.html");
			// Loaded after initMimeAndMappings so the index page gets a Content-Type; in offline
			// mode the MIME map is empty and the page is sent as an attachment.
			indexHtmlResponse = createResourceResponse(indexHtml);
			if (null == indexHtmlResponse) {
				log.warn("Could not find 'service.index.html' at " + indexHtml);
			}

			System.gc();
			log.logWarnCounters();
			log.resetCounters();

			// Stops the servers and closes the configuration when the JVM receives a termination
			// signal.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					log.info("TERMSIG received at " + Utils.TS());
					stopService();
					getConfig().close();
				}
			});

		} catch (Throwable t) {
			this.stopService();
			throw new RuntimeException(t);
		}
	}

	public void stopService() {
		try {
			log.progress("Stopping Services");
			if (httpServer != null) {
				httpServer.stop(0);
				// The cast holds because startService installs fixed thread pools as executors;
				// shutdown lets queued tasks finish but accepts no new ones.
				if (httpServer.getExecutor() != null) ((ExecutorService) httpServer.getExecutor()).shutdown();
				httpServer = null;
			}

			if (httpsServer != null) {
				httpsServer.stop(0);
				if (httpsServer.getExecutor() != null) ((ExecutorService) httpsServer.getExecutor()).shutdown();
				httpsServer = null;
			}

			if (graph != null) {
				graph.close();
				graph = null;
			}

			if (handlerProxy != null) {
				handlerProxy.shutDown();
			}

			for (ServiceFilter filter : filterList) {
				filter.shutDown();
			}

			// Clearing these lists means a later startService on the same object will not re-run
			// filters or handlers from the previous start.
			filterList.clear();
			mimeTypeMap.clear();
			handlerList.clear();
			cmdMappingMap.clear();
			heavyThreadIdSet.clear();

			log.message("Services stopped at " + Utils.TS());
			log.logWarnCounters();

		} catch (Throwable t) {
			log.error(t);
		}
	}

	/**
	 * Returns whether the whole response was sent; the result is passed to every filter's
	 * postHandle, and send errors are logged instead of thrown.
	 */
	private boolean writeResponse(ServiceResponse response, HttpExchange htx) {
		boolean written = false;
		try {
			final Headers headers = htx.getResponseHeaders();

			// A null MIME type, e.g. a file whose extension has no "service.mime" entry, makes the
			// browser treat the body as a download.
			if (null == response.mimeType) {
				headers.set("Content-Disposition", "attachment");
			} else {
				headers.set("Content-Type", response.mimeType);
			}
			final int responseBodySize = null == response.responseBody ? 0 : response.responseBody.length;

			htx.sendResponseHeaders(response.httpCode, responseBodySize);

			if (responseBodySize > 0) {
				OutputStream body = htx.getResponseBody();
				body.write(response.responseBody);
				body.flush();
                body.close();
			}

			htx.close();
			written = true;
			
		} catch (IOException e) {
			log.debug("IOException caught: " + e.getMessage());
		} catch (Exception e) {
			log.error(e.toString());
		}
		return written;
	}

	/**
	 * Looks first for a regular file under webDir, then for a classpath resource under "webroot";
	 * returns null when neither exists. The MIME type comes from the text after the last dot in
	 * the path, e.g. "/js/app.js" looks up ".js".
	 */
	public final ServiceResponse createResourceResponse(String path) throws Exception {

		if (null == path) {
			return null;
		}
		if (!path.startsWith("/")) {
			path = "/" + path;
		}

		byte[] bytes = null;

		if (webDir != null) {
			String filePath = webDir.getAbsolutePath() + path;
			File extFile = new File(filePath);
			if (extFile.isFile()) {
				bytes = Utils.loadFileIntoByteArray(extFile);
			}
		}

		if (null == bytes) {
			String resourcePath = "webroot" + path;
			InputStream is = Config.getResourceAsStream(resourcePath);
			if (is != null) {
				bytes = Utils.loadStreamIntoByteArray(is);
				is.close();
			}
		}

		if (bytes != null) {
			String fileExt = null;
			int extDotIdx = path.lastIndexOf('.');
			if (extDotIdx != -1) {
				fileExt = path.substring(extDotIdx);
			}
			String mimeType = mimeTypeMap.get(fileExt);
			return new ServiceResponse(ServiceHandler.HTTP_200, mimeType, bytes);
		} else {
			return null;
		}
	}

	/**
	 * Reduces the header to its first primary language tag, e.g. "de-DE,de;q=0.9,en;q=0.8" gives
	 * "de-DE", then "de"; returns null when the header is missing.
	 */
	private String resolveLanguage(HttpExchange hx) {
		String lang = getHeaderValue(hx.getRequestHeaders(), "Accept-language");
		if (lang != null) {
			lang = lang.split(",")[0];
			int q = lang.indexOf(";q=");
			if (q >= 0) {
				lang = lang.substring(0, q);
			}
			lang = lang.split("-")[0];
		}
		return lang;
	}

	/**
	 * Called by handlers before heavy work; throws when the limit is already reached, e.g. with
	 * the default 5 and five other threads holding slots. A thread that asks twice still counts
	 * once, since the set ignores duplicates.
	 */
	public synchronized void checkResources() throws Exception {
		long threadId = Thread.currentThread().getId();
		if (heavyThreadIdSet.size() >= this.nMaxHeavyThreads) {
			throw new ServiceException(ErrorEnum.ERR_TOO_MANY_HEAVY_REQUESTS);
		}
		heavyThreadIdSet.add(threadId);
	}

	/**
	 * handle calls this in its finally block for every request, so a slot never outlives the
	 * request that took it.
	 */
	public synchronized void resourcesReleased() {
		long threadId = Thread.currentThread().getId();
		heavyThreadIdSet.remove(threadId);
	}

	public void handle(HttpExchange htx) throws IOException {

		String i18n = resolveLanguage(htx);
		ServiceRequest serviceRequest = null;
		ServiceResponse serviceResponse = null;
		ServiceFilter preFilter = null;

		try {
			if (offline) {
				throw new ServiceException(ErrorEnum.ERR_DOWN_MAINTENANCE);
			}

			// The context path as registered, e.g. "/Osm2poService", used to strip the prefix from
			// the request path.
			String ctx = htx.getHttpContext().getPath();
			URI uri = htx.getRequestURI();
			String query = uri.getQuery();
			if (null == query) {
				query = "";
			}
			String[] strParams = query.split("&");
			Properties request = Utils.readArgsIntoProps(strParams);
			// cleanPath drops the leading slash, so one is added back; a bare "/" becomes "" and
			// then "/".
			String path = "/" + cleanPath(uri.getPath());

			// Requests to the bare context path are redirected to the path with a
			// trailing slash, so that relative URLs resolve against the context.
			if (path.startsWith(ctx)) {
				if (path.length() == ctx.length()) {
					if (!uri.getPath().endsWith("/")) {
						String redirectUrl = uri.getPath() + '/';
						if (!query.isEmpty()) {
							redirectUrl += ('?' + query);
						}
						htx.getResponseHeaders().set("Location", redirectUrl);
						htx.sendResponseHeaders(302, 0);
						// Returning here still runs the finally block, but filters are neither
						// pre- nor post-handled for the redirect.
						htx.close();
						return;
					}
					path = "/";
				} else {
					// Only a slash boundary counts, so "/Osm2poServiceX" keeps its full path while
					// "/Osm2poService/route" becomes "/route".
					if ('/' == path.charAt(ctx.length())) {
						path = path.substring(ctx.length());
					}
				}
			}

			request.setProperty("urlContextPath", ctx);
			request.setProperty("urlResourcePath", path);
			request.setProperty("urlQueryString", query);

			boolean cmdIsQueryParam = true;
			String cmd = request.getProperty("cmd");
			// Path mappings are tried only when no "cmd" query parameter is given.
			if (null == cmd && !cmdMappingMap.isEmpty()) {
				cmdIsQueryParam = false;
				cmd = findCmdMapping(path, request);
				if (cmd != null) {
					request.setProperty("cmd", cmd);
				}
			}

			serviceRequest = new ServiceRequest(cmd, request, htx);

			// preFilter ends up as the filter that claimed the request, or as the filter whose
			// preHandle threw, and stays null when none did.
			for (ServiceFilter filter : filterList) {
				preFilter = filter;
				if (filter.preHandle(serviceRequest)) {
					break;
				}
				preFilter = null;
			}

			if (null == preFilter) {
				// "init" is answered directly from the configuration and graph, before any handler
				// sees it.
				if ("init".equals(cmd)) {
					serviceResponse = createInitResponse(config, graph);
				}

				if (null == serviceResponse && cmd != null) {
					serviceResponse = handlerProxy.invokeHandler(serviceRequest);
					if (null == serviceResponse) {
						String requestMethod = htx.getRequestMethod();
						// Legacy handlers serve only GET, so any other method fails once the proxy
						// has declined the request.
						if (!"GET".equals(requestMethod)) {
							throw new ServiceException(ErrorEnum.ERR_HTTP_METHOD_NOT_ALLLOWED, requestMethod);
						}
						for (ServiceHandler handler : handlerList) {
							serviceResponse = handler.handle(cmd, config, graph, request, this);
							if (serviceResponse != null) {
								break;
							}
						}
					}
					// An unknown command given as a query parameter is an error, while an
					// unhandled path-mapped command falls through to the index page and static
					// files.
					if (null == serviceResponse && cmdIsQueryParam) {
						throw new ServiceException(ErrorEnum.ERR_PARAMETER_INVALID, "cmd", cmd);
					}
				}
				if (null == serviceResponse && "/".equals(path)) {
					serviceResponse = indexHtmlResponse;
				}
				// Paths with a ".." segment skip the file lookup and end as 404.
				if (null == serviceResponse && isSafeResourcePath(path)) {
					serviceResponse = createResourceResponse(path);
				}

				if (null == serviceResponse) {
					serviceResponse = new ServiceResponse(ServiceHandler.HTTP_404, ServiceHandler.MIME_JSON,
							"{\"http\":404}".getBytes());
				}
			}

		} catch (Throwable t) {
			// Wraps any throwable; only the unexpected-error kind is logged in full, known service
			// errors go straight into the response.
			ServiceException e = new ServiceException(t);
			if (ErrorEnum.ERR_UNEXPECTED_EXCEPTION == e.getError()) {
				log.error(t);
			}
			LangEnum lang = LangEnum.findByCode(i18n);
			if (this.errorsAsText) {
				// Plain-text form, e.g. "#Error: 12" followed by the localized message on the next
				// line.
				String err = "#Error: " + e.getNumber() + '\n' + e.getLocalizedMessage(lang);
				serviceResponse = new ServiceResponse(e.getHttpCode(),
						ServiceHandler.MIME_TEXT, err.getBytes(Utils.UTF8));
			} else {
				// JSON form {"err":number,"msg":"..."}, with the message escaped by JsonBuilder.
				String err = "{\"err\":" + e.getNumber() + ",\"msg\":" + JsonBuilder.build(e.getLocalizedMessage(lang)) + "}";
				serviceResponse = new ServiceResponse(e.getHttpCode(),
						ServiceHandler.MIME_JSON, err.getBytes());
			}

		} finally {
			resourcesReleased();
		}

		// Every path through the try block sets a response, so serviceResponse is never null here.
		boolean written = (serviceResponse != null) && writeResponse(serviceResponse, htx);

		// Post-handling runs in the same order as pre-handling and stops at the filter that
		// claimed the request, so filters after it never see post-handling. serviceRequest is null
		// when the request failed before it was built, e.g. in offline mode.
		for (ServiceFilter filter : filterList) {
			filter.postHandle(serviceRequest, serviceResponse, written);
			if (filter == preFilter) {
				break;
			}
		}
	}

	private void initMimeAndMappings() throws Exception {

		String key, val;

		String mimeKeyPrefix = "service.mime";
		int mimeKeyPrefixLen = "service.mime".length();
		for (Object ko : config) {
			key = (String) ko;
			if (key.startsWith(mimeKeyPrefix)) {
				val = config.getProperty(key);
				// The prefix has no trailing dot, so "service.mime.html" stores key ".html", which
				// matches the extension form used by createResourceResponse.
				key = key.substring(mimeKeyPrefixLen);
				mimeTypeMap.put(key, val);
			}
		}

		String cmdKeyPrefix = "service.mapping.";
		int cmdKeyPrefixLen = "service.mapping.".length();
		for (Object ko : config) {
			key = (String) ko;
			if (key.startsWith(cmdKeyPrefix)) {
				// One command may list several comma-separated paths; blank entries are skipped
				// and a repeated path keeps the last command read.
				String[] mappings = config.getProperty(key).split(",");
				key = key.substring(cmdKeyPrefixLen);
				for (String mapping : mappings) {
					mapping = mapping.trim();
					if (!"".equals(mapping)) {
						cmdMappingMap.put(mapping, key);
					}
				}
			}
		}
	}

	/**
	 * Strips trailing segments until a mapped path matches, e.g. "/route/52.1/13.4" with "/route"
	 * mapped sets urlPathParam1="52.1" and urlPathParam2="13.4", numbering the params left to
	 * right. Returns null once only one segment is left; stripped params are still stored then.
	 */
	private String findCmdMapping(String path, Properties request) {
		String cmd = null;
		int idx;
		String[] params = new String[128];
		int nParams = 0;
		while (null == (cmd = cmdMappingMap.get(path))) {
			idx = path.lastIndexOf('/');
			if (idx <= 0) {
				break;
			}
			params[nParams++] = path.substring(idx + 1);
			path = path.substring(0, idx);
		}
		for (int i = 0; i < nParams; i++) {
			request.setProperty("urlPathParam" + (nParams - i), params[i]);
		}

		return cmd;
	}

	private void initFiltersAndHandlers(boolean addDefaultHandlers) throws Exception {

		String key, val;

		// Scans indexes 0 to 127, so gaps are allowed and the index sets the filter order; a class
		// that fails to load is logged and skipped.
		for (int i = 0; i <= Byte.MAX_VALUE; i++) {
			key = "service.filter." + i + ".class";
			val = config.getProperty(key);
			if (val != null) {
				try {
					Class<?> clazz = Config.loadClass(val);
					ServiceFilter filter = (ServiceFilter) clazz.getDeclaredConstructor().newInstance();
					filterList.add(filter);
					// The filter is added before init, so an exception in init is logged but the
					// filter stays in the chain.
					filter.init(config, i);
				} catch (Exception e) {
					log.error("Could not load service filter: " + val);
					log.debug(Log.translateError(e, 5));
				}
			}
		}

		handlerProxy = new ServiceHandlerProxy(this, config, graph);

		for (int i = 0; i <= Byte.MAX_VALUE; i++) {
			key = "service.handler." + i + ".class";
			val = config.getProperty(key);
			if (val != null) {
				try {
					Class<?> clazz = Config.loadClass(val);
					// Classes that implement ServiceHandler become legacy handlers; any other
					// class is given to the proxy, which provides its own command mappings.
					if (ServiceHandler.class.isAssignableFrom(clazz)) {
						handlerList.add((ServiceHandler) clazz.getDeclaredConstructor().newInstance());
					} else {
						handlerProxy.registerHandlerClass(clazz);
					}
				} catch (Exception e) {
					log.error("Could not load service handler: " + val);
					log.debug(Log.translateError(e, 5));
				}
			}
		}

		cmdMappingMap.putAll(handlerProxy.getCmdMapping());

		// The defaults come after configured legacy handlers, so configured ones get the first
		// chance to answer a command.
		if (addDefaultHandlers) {
			handlerList.add(new PositionHandler());
			handlerList.add(new RouteHandler());
			handlerList.add(new GeoHandler());
			handlerList.add(new TspHandler());
			handlerList.add(new StateHandler());
			handlerList.add(new DebugHandler());
		}

		if (log.isEnabled(Log.DEBUG)) {
			if (!handlerList.isEmpty()) {
				String s = "Registered legacy handlers:";
				for (ServiceHandler sh : handlerList) {
					s += '\n' + sh.getClass().getName();
				}
				log.debug(s);
			}
			String ps = handlerProxy.toString();
			if (ps != null) {
				log.debug("Registered proxy handlers:\n" + ps);
			}
		}
	}

	private static Graph openGraph(File graphFile, Config cfg) {
		// Starts with bit 1 set and ORs in one bit per enabled option; "graph.support.raster" sets
		// 0x30, the union of the 0x10 and 0x20 bits that "raster.e" and "raster.v" set on their
		// own.
		int graphSupports = 1;

		if (Boolean.valueOf(cfg.getProperty("graph.support.inmemory", "false"))) {
			graphSupports |= 4;
		}

		if (Boolean.valueOf(cfg.getProperty("graph.support.edgeflags", "false"))) {
			graphSupports |= 2;
		}

		if (Boolean.valueOf(cfg.getProperty("graph.support.reverse", "false"))) {
			graphSupports |= 8;
		}

		if (Boolean.valueOf(cfg.getProperty("graph.support.raster", "false"))) {
			graphSupports |= 0x30;
		}

		if (Boolean.valueOf(cfg.getProperty("graph.support.raster.e", "false"))) {
			graphSupports |= 0x10;
		}

		if (Boolean.valueOf(cfg.getProperty("graph.support.raster.v", "false"))) {
			graphSupports |= 0x20;
		}

		if (Boolean.valueOf(cfg.getProperty("graph.support.barriers", "false"))) {
			graphSupports |= 0x40;
		}

		if (Boolean.valueOf(cfg.getProperty("graph.support.extensions", "false"))) {
			graphSupports |= 0x80;
		}

		return new Graph(graphFile, cfg.getLog(), graphSupports, false, cfg.getProps());
	}

	/**
	 * Builds the JSON for the "init" command: version, graph bounds as minLat, minLon, maxLat,
	 * maxLon, routers, POI classes from "nodeClazz.<n>.name" for n from -128 to 127, and tile
	 * layers.
	 */
	private static ServiceResponse createInitResponse(Config config, Graph graph) {

		String key, val;
		String poiClazzes = "[";
		for (int i = Byte.MIN_VALUE; i <= Byte.MAX_VALUE; i++) {
			key = "nodeClazz." + i + ".name";
			val = config.getProperty(key);
			if (val != null) {
				if (poiClazzes.length() > 1) {
					poiClazzes += ',';
				}
				poiClazzes += "{\"clazz\":" + i + ",\"name\":\"" + val + "\"}";
			}
		}
		poiClazzes += ']';

		String tmsLayers = "[";
		for (int i = 1; i < Byte.MAX_VALUE + 1; i++) {
			key = "service.tmsLayer." + i;
			val = config.getProperty(key);
			if (val != null) {
				// A value is "url[,name[,levels[,base]]]"; missing fields default to
				// "tmsLayer<i>", 20 and false, e.g. "service.tmsLayer.2=T,Streets" gives name
				// "Streets", levels 20 and base false.
				String[] kv = val.split(",");
				String[] params = { kv[0].trim(), "tmsLayer" + i, "20", "false" };
				for (int p = 1; p < params.length && p < kv.length; p++) {
					params[p] = kv[p].trim();
				}
				if (tmsLayers.length() > 1) {
					tmsLayers += ',';
				}
				tmsLayers += "{\"url\":\"" + params[0];
				tmsLayers += "\",\"name\":\"" + params[1];
				tmsLayers += "\",\"levels\":" + params[2];
				tmsLayers += ",\"base\":" + params[3] + '}';
			}
		}
		tmsLayers += ']';

		List<Map.Entry<Integer, Class<? extends AbstractRouter<?>>>> routerClassList = new ArrayList<Map.Entry<Integer, Class<? extends AbstractRouter<?>>>>(
				config.getRouterClasses().entrySet());
		// Sorted by router id so the JSON lists routers in ascending id order whatever order the
		// map returns.
		Collections.sort(routerClassList,
				new Comparator<Map.Entry<Integer, Class<? extends AbstractRouter<?>>>>() {
					public int compare(Map.Entry<Integer, Class<? extends AbstractRouter<?>>> o1,
							Map.Entry<Integer, Class<? extends AbstractRouter<?>>> o2) {
						return o1.getKey().compareTo(o2.getKey());
					}
				});

		String routers = "[";
		for (Map.Entry<Integer, Class<? extends AbstractRouter<?>>> entry : routerClassList) {
			if (routers.length() > 1) {
				routers += ',';
			}
			routers += "{\"id\":" + entry.getKey() + ",\"name\":\"" + entry.getValue().getSimpleName() + "\"}";
		}
		routers += ']';

		String json = "{\"version\":\"" + Version.getVersion() + "\"" + ",\"bounds\":[" + graph.getMinLat() + ','
				+ graph.getMinLon() + ',' + graph.getMaxLat() + ','
				+ graph.getMaxLon() + "]" + ",\"routers\":" + routers + ",\"poiClazzes\":" + poiClazzes
				+ ",\"tmsLayers\":" + tmsLayers + "}";

		return new ServiceResponse(ServiceHandler.HTTP_200, ServiceHandler.MIME_JSON, json.getBytes());
	}

	/**
	 * Asks the client for Basic credentials by sending the WWW-Authenticate header with an empty
	 * body and the HTTP code of ERR_UNAUTHORIZED, then closes the exchange.
	 */
	public static void requestBasicAuth(HttpExchange htx) throws Exception {
		Headers headers = htx.getResponseHeaders();
		headers.set("WWW-Authenticate", "BASIC realm=\"OSM2PO\"");
		byte[] msg = "".getBytes();
		htx.sendResponseHeaders(ErrorEnum.ERR_UNAUTHORIZED.getHttpCode(), msg.length);
		htx.getResponseBody().write(msg);
		htx.getResponseBody().flush();
		htx.getResponseBody().close();
		htx.close();
	}

	/**
	 * Tries "service.webdir", then a search for "osm2po-web"; any candidate that is not a
	 * directory is dropped. The fallback is "osm2po-web" next to the graph file, or in the working
	 * directory, and is created if absent, so the result is never null.
	 */
	private static File findOrCreateWebDir(Config config) {
		Log log = config.getLog();
		File webDir = null;

		String webDirPath = config.getProperty("service.webdir");
		if (webDirPath != null) {
			webDir = new File(webDirPath);
		} else {
			webDir = Utils.findFileOrDir("osm2po-web", false);
		}

		if (webDir != null && !webDir.isDirectory()) {
			webDir = null;
		}

		if (null == webDir) {
			File graphFile = config.findGraphFile();
			File parentDir = graphFile == null ? new File(".") : graphFile.getParentFile();
			webDir = new File(parentDir, "osm2po-web");
			if (!webDir.exists()) {
				log.warn("WebDir does not exist! Creating default.");
				webDir.mkdirs();
			}
		}

		log.info("WebDir is " + webDir.getAbsolutePath());

		return webDir;
	}

}
