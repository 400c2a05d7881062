package de.cm.osm2po.routing;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Base class for Routers. Generic type T is the concrete Graph the Router can work on.
 */
public abstract class AbstractRouter<G extends AbstractGraph> {

    /**
     * The {@link AbstractGraph} the {@link AbstractRouter} works on.
     */
    protected final G graph;

    /**
     * A {@link Log} from {@link Config}.
     */
    protected final Log log;

    /**
     * Convenience constructor. Subclasses will override {@link #init()} rather then the constructor.
     *
     * @param graph A {@link AbstractGraph} with generic type T.
     * @param log   A {@link Log}.
     */
    public AbstractRouter(G graph, Log log) {
        this.graph = graph;
        this.log = log;
        // init() runs before any subclass constructor body or field initializer, so an override
        // sees the subclass's own fields still at their defaults.
        init();
    }

    /**
     * Convenience method. Called from the constructor.
     */
    protected void init() {
        // empty
    }

    /**
     * Instantiates a Router of class type R working on a {@link AbstractGraph} of generic type G.
     *
     * @param clazz A concrete Router class of type R.
     * @param graph A {@link AbstractGraph} of type G matching the generic type of clazz.
     * @param log   A {@link Log}.
     * @return A Router of Type R.
     */
    public static <G extends AbstractGraph, R extends AbstractRouter<G>>
    R newRouter(Class<R> clazz, G graph, Log log) {

        try {
            // The constructor is looked up by the exact runtime classes of graph and log. A
            // constructor declared with a supertype of either will not be found. A null graph or
            // log throws inside the try and comes out wrapped.
            return clazz.getDeclaredConstructor(graph.getClass(), log.getClass())
                    .newInstance(graph, log);
        } catch (Exception e) {
            // Every failure is rethrown unchecked, including a missing constructor or an exception
            // thrown by the constructor.
            throw new RuntimeException(e);
        }
    }

    /**
     * Dynamically instantiates a Router of class type R working on a {@link AbstractGraph} that is
     * not known until runtime.
     *
     * @param routerClass A concrete Router class of type R.
     * @param graph       A {@link AbstractGraph} of a type that matches the generic type of routerClass.
     * @param log         A {@link Log}.
     * @return A Router of Type R.
     */
    public static <G extends AbstractGraph, R extends AbstractRouter<?>>
    R newAbstractRouter(Class<R> routerClass, G graph, Log log) {

        try {
            // Only the first type argument of the nearest parameterized superclass counts.
            Class<?> expectedGraphClassT = graphClassOf(routerClass);
            // The match is by class identity, so a subclass of the expected graph type is rejected
            // too.
            if (expectedGraphClassT != graph.getClass()) {
                throw new IllegalStateException(graph.getClass().getSimpleName() + " in " +
                        routerClass.getSimpleName() + " does not match generic type T of " +
                        expectedGraphClassT.getSimpleName());
            }
            return routerClass.getDeclaredConstructor(graph.getClass(), log.getClass())
                    .newInstance(graph, log);
        } catch (IllegalStateException e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    /**
     * Determines the {@link AbstractGraph} that Router of class type R works on, by introspection
     * of its generic type.
     */
    @SuppressWarnings("unchecked")
    public static <G extends AbstractGraph>
    Class<G> graphClassOf(Class<? extends AbstractRouter<?>> routerClass) throws Exception {
        // The loop walks up from a concrete router until it reaches a class declared with type
        // arguments, e.g. Foo extends AbstractRouter<Graph>. Raw intermediate subclasses are
        // skipped.
        while (!(routerClass.getGenericSuperclass() instanceof ParameterizedType)) {
            routerClass = (Class<? extends AbstractRouter<?>>)routerClass.getSuperclass();
        }
        ParameterizedType type =
                (ParameterizedType) routerClass.getGenericSuperclass();
        Type typeT = type.getActualTypeArguments()[0];
        // The first argument must be a concrete class. A type variable would give its bare name
        // here, and class loading would fail.
        String graphClassName = typeT.toString();
        if (graphClassName.startsWith("class")) {
            // A Class prints as "class x.y.Z". Dropping the first 6 characters, "class ", leaves
            // the binary name to load.
            graphClassName = graphClassName.substring(6).trim();
        }
        return (Class<G>) Config.loadClass(graphClassName);
    }

    /**
     * Traverses the Graph from a given source-vertex (Id) to a target-vertex (Id).
     *
     * @param sourceId    The starting vertex (Id).
     * @param constraints The {@link RouterConstraints}.
     * @param params      The {@link RouterParameters}.
     * @return true, if a target was found.
     */
    public abstract boolean traverse(int sourceId, RouterConstraints constraints,
                                     RouterParameters params);

    /**
     * Constructs a path for a given target from the visited list.
     *
     * @param targetId The target vertex (Id) of the path.
     * @return int[] of the path-edges.
     */
    public abstract int[] makePath(int targetId);

    /**
     * @param vertexId A vertex-Id.
     * @return true, if the vertex was visited during the traversal.
     */
    public abstract boolean isVisited(int vertexId);

    /**
     * Runs until all possible vertices are visited. Useful for distance tables.
     *
     * @param sourceId The source vertex (Id). The target vertex (Id) remains unset.
     * @param params   The {@link RouterParameters}.
     */
    public final void traverseFully(int sourceId, RouterParameters params) {
        // The constraints carry no target, so the traversal is not stopped by reaching one.
        traverse(sourceId, new RouterConstraints(), params);
    }

    /**
     * Finds a path between source and target.
     *
     * @param sourceId The source vertex (Id) of the path.
     * @param targetId The target vertex (Id) of the path.
     * @param maxCost  The maximum cost that the router will expand.
     * @param params   The {@link RouterParameters}.
     * @return An int[] of the path-edges, or null if no path could be found.
     */
    public final int[] findPath(int sourceId, int targetId, double maxCost,
                                RouterParameters params) {
        // A null params means default parameters.
        if (null == params) {
            params = new RouterParameters();
        }
        // A failed traversal yields null and makePath is never called.
        if (!traverse(sourceId, new RouterConstraints(maxCost, targetId), params)) {
            return null;
        }
        return makePath(targetId);
    }

    /**
     * Finds a path between source and target.
     *
     * @param sourceVertex  The source vertex (Id) of the path.
     * @param targetVertex  The target vertex (Id) of the path.
     * @param shortestPath  if true the path will be optimized considering the distance-cost of
     *                      the edges, if false, the runtime-cost of the edges.
     * @param aStarEuclid   use the aStarEuclid algorithm as optimization.
     * @return An int[] of the path-edges, or null if no path could be found.
     */
    public final int[] findPath(int sourceVertex, int targetVertex, boolean shortestPath, boolean aStarEuclid) {
        // A heuristic factor of 1.0 switches the euclidean estimate on and 0.0 switches it off.
        RouterParameters params = new RouterParameters()
                .setFindShortestPath(shortestPath)
                .setHeuristicFactor(aStarEuclid ? 1.0 : 0.0);
        return findPath(sourceVertex, targetVertex, 0.0, params);
    }

    public final int[] findShortestPath(int sourceVertex, int targetVertex) {
        return findPath(sourceVertex, targetVertex, true, false);
    }

    public final int[] findFastestPath(int sourceVertex, int targetVertex) {
        return findPath(sourceVertex, targetVertex, false, false);
    }
}
