/*
 * Holds the options of one traversal; without properties every flag is false and both factors are
 * 0. The properties constructor fills all seven fields. The fluent setters cover only four of them
 * and return this for chaining, so findReverse, resetOnZero and localityFactor can be set only
 * from properties.
 */
package de.cm.osm2po.routing;

import java.util.Properties;

/**
 * Options of one traversal, set fluently or read from the properties of a request under their
 * bean names (heuristicFactor, localityFactor, findShortestPath, findReverse, resetOnZero,
 * ignoreRestrictions, ignoreOneWays).
 */
public class RouterParameters {

    private boolean findShortestPath;
    private boolean findReverse;
    private boolean resetOnZero;
    private boolean ignoreRestrictions;
    private boolean ignoreOneWays;
    private double heuristicFactor;
    private double localityFactor;

    public RouterParameters() {
    }

    /**
     * @param props the request's parameters; null gives the defaults.
     */
    public RouterParameters(Properties props) {
        if (null == props) {
            return;
        }
        // Boolean.parseBoolean gives true only for "true" in any letter case, so a missing key or
        // any other value leaves the flag false.
        findShortestPath = Boolean.parseBoolean(props.getProperty("findShortestPath"));
        findReverse = Boolean.parseBoolean(props.getProperty("findReverse"));
        resetOnZero = Boolean.parseBoolean(props.getProperty("resetOnZero"));
        ignoreRestrictions = Boolean.parseBoolean(props.getProperty("ignoreRestrictions"));
        ignoreOneWays = Boolean.parseBoolean(props.getProperty("ignoreOneWays"));
        // A missing key defaults to "0"; a value that is not a number makes Double.parseDouble
        // throw NumberFormatException.
        heuristicFactor = Double.parseDouble(props.getProperty("heuristicFactor", "0"));
        localityFactor = Double.parseDouble(props.getProperty("localityFactor", "0"));
    }

    /**
     * Returns this so calls can be chained, for example new
     * RouterParameters().setFindShortestPath(true).setIgnoreOneWays(true).
     */
    public RouterParameters setFindShortestPath(boolean findShortestPath) {
        this.findShortestPath = findShortestPath;
        return this;
    }

    public RouterParameters setIgnoreRestrictions(boolean ignoreRestrictions) {
        this.ignoreRestrictions = ignoreRestrictions;
        return this;
    }

    public RouterParameters setIgnoreOneWays(boolean ignoreOneWays) {
        this.ignoreOneWays = ignoreOneWays;
        return this;
    }

    public RouterParameters setHeuristicFactor(double heuristicFactor) {
        this.heuristicFactor = heuristicFactor;
        return this;
    }

    public boolean isFindShortestPath() {
        return findShortestPath;
    }

    public boolean isFindReverse() {
        return findReverse;
    }

    public boolean isResetOnZero() {
        return resetOnZero;
    }

    public boolean isIgnoreRestrictions() {
        return ignoreRestrictions;
    }

    public boolean isIgnoreOneWays() {
        return ignoreOneWays;
    }

    public double getHeuristicFactor() {
        return heuristicFactor;
    }

    public double getLocalityFactor() {
        return localityFactor;
    }
}
