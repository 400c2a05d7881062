/*
 * Answers geocoding requests by turning a command and the "geocode" request parameter into one of
 * six searches. The searches look up boundary polygons, street edges or points of interest held as
 * graph extensions, and each returns GeoJSON bytes or null. "clickCA" and "clickCAS" rewrite the
 * clicked lat/lon into a coordinate geocode and switch on debug rendering. A plain "fg" command
 * picks its search from the geocode's first character. Terms are comma-separated, and a trailing
 * "$" marks a term as exact. A null search result becomes a no-data error, and commands not
 * starting with "fg" return null.
 */
package de.cm.osm2po.service.handlers;

import de.cm.osm2po.Config;
import de.cm.osm2po.extensions.BndExtension;
import de.cm.osm2po.extensions.PoiExtension;
import de.cm.osm2po.extensions.SndExtension;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoJsonBuilder;
import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.Bounding;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.model.OsmPolygon;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.service.ServiceHandler;
import de.cm.osm2po.service.ServiceHelpers;
import de.cm.osm2po.service.ServiceResourcesChecker;
import de.cm.osm2po.service.ServiceResponse;
import de.cm.osm2po.service.errors.ErrorEnum;
import de.cm.osm2po.service.errors.ServiceException;

import java.util.Arrays;
import java.util.Properties;

public class GeoHandler implements ServiceHandler {

  /**
   * Assigned on every handle call and read later by findStreetsByName, so it must be set before
   * any search runs.
   */
  private Log log;

  @Override
  public ServiceResponse handle(final String cmd, final Config config, final Graph graph, final Properties request, ServiceResourcesChecker resourcesChecker) throws Exception {

    log = config.getLog();
    String subCmd = cmd;
    boolean debugUi = false;
    byte[] response = null;

    if ("clickCA".equals(cmd) || "clickCAS".equals(cmd)) {
      debugUi = true;
      // "clickCA" becomes a POI-by-coordinate search and "clickCAS" a bounds-by-coordinate search,
      // and any geocode the request carried is overwritten with "lat,lon".
      subCmd = "clickCA".equals(cmd) ? "fgpc" : "fgbc";
      final String lat = request.getProperty("lat");
      final String lon = request.getProperty("lon");
      request.setProperty("geocode", lat + "," + lon);
    }

    if (subCmd != null && subCmd.startsWith("fg")) {

      // A missing or empty geocode becomes "?". Under "fg" it falls to the default fgpn, keeps its
      // one character, and then fails the 3-character minimum below with IllegalArgumentException.
      String geocodeParam = request.getProperty("geocode", "?");
      if (0 == geocodeParam.length()) {
        geocodeParam = "?";
      }

      if ("fg".equals(subCmd)) {
        // The first character selects the search. For example ";52.5,13.4" becomes fgbc with
        // geocode "52.5,13.4", and "@Mitte" becomes fgbn with "Mitte".
        switch (geocodeParam.charAt(0)) {
          case '*':
            subCmd = "fgpn";
            break;
          case ':':
            subCmd = "fgbx";
            break;
          case ';':
            subCmd = "fgbc";
            break;
          case ',':
            subCmd = "fgpc";
            break;
          case '@':
            subCmd = "fgbn";
            break;
          case '~':
            subCmd = "fgsn";
            break;
          default:
            subCmd = "fgpn";
            break;
        }
        // For fgpn the first character is kept, whether it came from the default case or from '*'.
        if (!"fgpn".equals(subCmd)) {
          geocodeParam = geocodeParam.substring(1);
        }
      }

      // Coordinate searches read the two parts as lat and lon, while name searches read the second
      // part as the name of enclosing bounds. Example: "Hauptstr$, Mitte" gives geocodes
      // ["Hauptstr","Mitte"] and exacts [true,false].
      final String[] geocodes = geocodeParam.split(",");
      final boolean[] exacts = new boolean[geocodes.length];

      for (int i = 0; i < geocodes.length; i++) {
        String geocode = geocodes[i].trim();
        if (geocode.endsWith("$")) {
          geocode = geocode.substring(0, geocode.length() - 1);
          exacts[i] = true;
        }
        // Name searches (subCmd ending in "n") need at least 3 characters per term and all other
        // searches need 1. The check runs after "$" is removed, so "ab$" is rejected.
        final int minLen = subCmd.endsWith("n") ? 3 : 1;
        if (geocode.length() < minLen) {
          throw new IllegalArgumentException("At least " + minLen + " characters expected: '" + geocode + "'");
        }
        geocodes[i] = geocode;
      }

      // Street search runs even without a BndExtension; in that case its second term simply
      // matches no bounds.
      boolean bndOptional = false;

      SndExtension sex = null;
      if (subCmd.equals("fgsn")) {
        bndOptional = true;
        sex = graph.getFirstExtension(SndExtension.class);
        if (null == sex) {
          throw new ServiceException(ErrorEnum.ERR_UNEXPECTED_UNSUPPORTED_OPERATION, "Graph does not contain " + SndExtension.class.getSimpleName());
        }
      }

      BndExtension bex = null;
      // fgbn, fgbc and fgbx require a BndExtension, while fgsn only uses one when present.
      if (bndOptional || subCmd.startsWith("fgb")) {
        // Bnd-Searches expected
        bex = graph.getFirstExtension(BndExtension.class);
        if (null == bex && !bndOptional) {
          throw new ServiceException(ErrorEnum.ERR_UNEXPECTED_UNSUPPORTED_OPERATION, "Graph does not contain " + BndExtension.class.getSimpleName());
        }
      }

      PoiExtension pex = null;
      if (subCmd.startsWith("fgp")) {
        // POI-Searches expected
        pex = graph.getFirstExtension(PoiExtension.class);
        if (null == pex) {
          throw new ServiceException(ErrorEnum.ERR_UNEXPECTED_UNSUPPORTED_OPERATION, "Graph does not contain " + PoiExtension.class.getSimpleName());
        }
      }

      // Parsed for every search, but only the single-term street search reads it.
      final Bounding bbox = ServiceHelpers.parseBounding(request);

      if (subCmd.equals("fgbn")) {
        // find bounds by name
        response = findBoundsByName(bex, exacts, bbox, geocodes);

      } else if (subCmd.equals("fgbc")) {
        // find bounds by coordinate
        response = findBoundsByCoordinate(bex, bbox, debugUi, geocodes);

      } else if (subCmd.equals("fgbx")) {
        // find bounds by index
        response = findBoundsByIndex(bex, bbox, geocodes);

      } else if (subCmd.equals("fgsn")) {
        // find street by name
        response = findStreetsByName(graph, bex, sex, exacts, bbox, geocodes);

      } else if (subCmd.equals("fgpn")) {
        // find POI by name
        response = findPoisByName(pex, exacts, geocodes);

      } else if (subCmd.equals("fgpc")) {
        // find POI by coordinate
        response = findPoiByCoordinate(pex, exacts, geocodes);
      }

      // Also reached when an "fg..." command names none of the six searches, because response
      // stays null.
      if (null == response) {
        // nothing found, data not available
        throw new ServiceException(ErrorEnum.ERR_NO_DATA_FOUND, "cmd=" + subCmd);
      }
      return new ServiceResponse(HTTP_200, MIME_JSON, response);
    }
    return null;
  }

  /**
   * Finds edges by the first term's name and filters them in place inside edgeIdxs, so only the
   * first nFound entries are results. With one term, an edge is kept when its geometry center lies
   * in bbox. With two terms, it is kept when the center lies in any polygon named by the second
   * term, and that polygon's name is recorded. Returns null when nothing is kept.
   */
  protected byte[] findStreetsByName(final Graph graph, final BndExtension bex, final SndExtension sex, final boolean[] exacts, final Bounding bbox, final String... geocodes) {
    int nFound = 0;
    final GeoJsonBuilder.FeatureCollection fc = new GeoJsonBuilder().featureCollection();
    if (geocodes != null && geocodes.length > 0) {
      int[] edgeIdxs = sex.findByName(geocodes[0], exacts[0]);
      VarString[] edgeBoundsNames = null;
      if (edgeIdxs != null) {
        edgeBoundsNames = new VarString[edgeIdxs.length];
        if (geocodes.length == 1) {
          // search street directly in viewport
          log.warn("StreetFinder uses viewport " + bbox);
          for (int i = 0; i < edgeIdxs.length; i++) {
            final LatLons coords = graph.lookupGeometry(edgeIdxs[i]);
            if (bbox.contains(coords.center())) {
              // Compaction is safe in place because nFound never exceeds i, so no unread entry is
              // overwritten.
              edgeIdxs[nFound++] = edgeIdxs[i];
            }
          }
        } else {
          // ...search streets only within any bounds
          // if bounds names are given as 2nd parameter; without bounds none is found
          final int[] ids = null == bex ? null : bex.findByName(geocodes[1], exacts[1]);
          // Without a BndExtension or a matching bounds name, nBounds is 0 and every edge is
          // dropped.
          final int nBounds = null == ids ? 0 : ids.length;
          final OsmPolygon[] bounds = new OsmPolygon[nBounds];
          for (int i = 0; i < nBounds; i++) {
            bounds[i] = bex.findByIndex(ids[i], new OsmPolygon());
          }
          for (int i = 0; i < edgeIdxs.length; i++) {
            final LatLon center = graph.lookupGeometry(edgeIdxs[i]).center();
            // The first containing polygon wins; the break stops an edge being counted once per
            // overlapping polygon.
            for (int j = 0; j < nBounds; j++) {
              if (bounds[j].contains(center.getLat(), center.getLon())) {
                edgeIdxs[nFound] = edgeIdxs[i];
                edgeBoundsNames[nFound] = bounds[j].getName();
                nFound++;
                break;
              }
            }
          }
        }
      }
      // Only the output is capped; the search above has already touched every matching edge.
      if (nFound > 10_000) {
        log.warn("Too many edges found. Showing the first 10000");
        nFound = 10_000;
      }
      // In viewport mode edgeBoundsNames stays all null, so every "in" value is null there.
      for (int i = 0; i < nFound; i++) {
        final int edgeIdx = edgeIdxs[i];
        fc.addLine(graph.lookupGeometry(edgeIdx))
                .with("name", graph.lookupEdgeName(edgeIdx))
                .with("index", edgeIdx)
                .with("in", edgeBoundsNames[i]);
      }
    }
    return nFound > 0 ? fc.build().getBytes() : null;
  }

  /**
   * Looks up polygons by the first term's name and emits one GeoJSON polygon feature per polygon
   * part, coloured by class. Returns null when no polygon remains.
   */
  protected byte[] findBoundsByName(final BndExtension bex, final boolean[] exacts, final Bounding bbox, final String... geocodes) {

    boolean foundAny = false;
    final GeoJsonBuilder.FeatureCollection fc = new GeoJsonBuilder().featureCollection();
    if (geocodes != null && geocodes.length > 0) {
      // bounds search expected;
      int[] ids = bex.findByName(geocodes[0], exacts[0]);
      int nBounds = null == ids ? 0 : ids.length;
      OsmPolygon[] bounds = new OsmPolygon[nBounds];
      for (int i = 0; i < nBounds; i++) {
        bounds[i] = bex.findByIndex(ids[i], new OsmPolygon());
      }

      // The filter by a second name runs only when the first search found more than one polygon,
      // so a single hit is returned even if it lies outside the named bounds.
      if (bounds.length > 1 && geocodes.length > 1) {
        // bounds names are given as 2nd parameter,
        // so keep only bounds lying within larger bounds of that name...
        ids = bex.findByName(geocodes[1], exacts[1]);
        nBounds = null == ids ? 0 : ids.length;
        final OsmPolygon[] bounds2 = new OsmPolygon[nBounds];
        for (int i = 0; i < nBounds; i++) {
          bounds2[i] = bex.findByIndex(ids[i], new OsmPolygon());
        }
        bounds = matchPolygons(bounds, bounds2);
      }

      // Ordered by OsmPolygon's natural ordering, which fixes the feature order in the output.
      Arrays.sort(bounds);
      final Properties style = new Properties();
      for (int i = 0; i < bounds.length; i++) {
        foundAny = true;
        final OsmPolygon plgs = bounds[i];
        for (final LatLons[] plg : plgs.getPolygons()) {
          style.setProperty("color", colorForBoundsClazz(plgs.getClazz()));
          fc.addPoly(plg).with("name", plgs.getName()).with("clazz", plgs.getClazz())
                  .with("lat", LatLon.latOf(plgs.getCentroid())).with("lon", LatLon.lonOf(plgs.getCentroid()))
                  .with("osmid", plgs.getId()).with("index", plgs.getIndex()).with("style", style);
        }
      }
    }
    return foundAny ? fc.build().getBytes() : null;
  }

  /**
   * The first term is parsed as an int index, so non-numeric input throws NumberFormatException.
   * The output adds "size" but carries no style.
   */
  protected byte[] findBoundsByIndex(final BndExtension bex, final Bounding bbox, final String... geocodes) {
    final GeoJsonBuilder.FeatureCollection fc = new GeoJsonBuilder().featureCollection();
    final OsmPolygon plgs = bex.findByIndex(Integer.parseInt(geocodes[0].trim()), new OsmPolygon());
    if (null == plgs) {
      return null;
    }
    for (final LatLons[] plg : plgs.getPolygons()) {
      fc.addPoly(plg).with("name", plgs.getName()).with("clazz", plgs.getClazz())
              .with("lat", LatLon.latOf(plgs.getCentroid())).with("lon", LatLon.lonOf(plgs.getCentroid()))
              .with("size", plgs.getAreaSize())
              .with("osmid", plgs.getId()).with("index", plgs.getIndex());
    }
    return fc.build().getBytes();
  }

  /**
   * Runs only with exactly two terms (lat, lon) and returns null otherwise. In debug mode,
   * outlines are drawn as lines instead of filled polygons, and a red point marks the queried
   * coordinate.
   */
  protected byte[] findBoundsByCoordinate(final BndExtension bex, final Bounding bbox, final boolean debugUi, final String... geocodes) {

    boolean foundAny = false;
    final GeoJsonBuilder.FeatureCollection fc = new GeoJsonBuilder().featureCollection();

    if (geocodes != null && geocodes.length == 2) {
      final double lat = Double.parseDouble(geocodes[0].trim());
      final double lon = Double.parseDouble(geocodes[1].trim());
      final OsmPolygon[] polygons = bex.findByCoordinate(lat, lon, null);

      final Properties props = new Properties();
      final Properties style = new Properties();
      Arrays.sort(polygons);

      for (int i = 0; i < polygons.length; i++) {
        foundAny = true;
        final OsmPolygon plgs = polygons[i];
        if (debugUi) {
          // Keys are per class, so a later polygon of the same class replaces an earlier one's
          // name in the marker's properties.
          props.setProperty("Clazz:" + plgs.getClazz(), plgs.getName().toString());
        }

        for (final LatLons[] plg : plgs.getPolygons()) {
          style.setProperty("color", colorForBoundsClazz(plgs.getClazz()));
          (debugUi ? fc.addLines(plg) : fc.addPoly(plg)).with("name", plgs.getName()).with("clazz", plgs.getClazz())
                  .with("lat", LatLon.latOf(plgs.getCentroid())).with("lon", LatLon.lonOf(plgs.getCentroid()))
                  .with("size", plgs.getAreaSize())
                  .with("osmid", plgs.getId()).with("index", plgs.getIndex()).with("style", style);
        }
      }
      // Set after the loop so that only the marker point is red.
      style.setProperty("color", "red");
      if (debugUi) {
        fc.addPoint(new LatLon(lat, lon)).with("name", Utils.roundE5(lat) + "," + Utils.roundE5(lon)).with(props).with("style", style);
      }
    }
    // With no enclosing polygon the result is null even in debug mode, so the marker alone is
    // never returned.
    return foundAny ? fc.build().getBytes() : null;
  }

  /**
   * Classes with no case here fall through to "black".
   */
  protected static String colorForBoundsClazz(final byte clazz) {
    switch (clazz) {
      case -60:
        return "gray";
      case -58:
        return "blue";
      case -57:
        return "gray";
      case -56:
        return "red";
      case -55:
        return "orange";
      case -54:
        return "green";
      case -52:
        return "blue";
    }
    return "black";
  }

  /**
   * Keeps each plgs1 polygon whose centroid lies inside some plgs2 polygon of strictly larger
   * area. Input order is preserved and the array is trimmed to the kept count. An empty plgs2
   * yields an empty array.
   */
  protected OsmPolygon[] matchPolygons(final OsmPolygon[] plgs1, final OsmPolygon[] plgs2) {
    final OsmPolygon[] plgs = new OsmPolygon[plgs1.length];
    int n = 0;
    for (int i = 0; i < plgs1.length; i++) {
      final LatLon centroid1 = new LatLon().setCoord(plgs1[i].getCentroid());
      for (int j = 0; j < plgs2.length; j++) {
        if (plgs2[j].contains(centroid1.getLat(), centroid1.getLon()) && plgs2[j].getAreaSize() > plgs1[i].getAreaSize()) {
          plgs[n++] = plgs1[i];
          break;
        }
      }
    }
    return Arrays.copyOf(plgs, n);
  }

  protected byte[] findPoisByName(final PoiExtension pex, final boolean[] exacts, final String... geocodes) {
    boolean foundAny = false;
    final GeoJsonBuilder.FeatureCollection fc = new GeoJsonBuilder().featureCollection();
    if (geocodes != null && geocodes.length > 0) {
      // Only the first term is used; any later terms are ignored.
      final int[] ids = pex.findByName(geocodes[0], exacts[0]);
      final int nPois = null == ids ? 0 : ids.length;
      for (int i = 0; i < nPois; i++) {
        foundAny = true;
        // Each id is resolved into a fresh OsmNode, so no feature shares a node object.
        final OsmNode poi = pex.findByIndex(ids[i], new OsmNode());
        fc.addPoint(poi).with("name", poi.getName())
                .with("clazz", poi.getClazz())
                .with("lat", poi.getLat())
                .with("lon", poi.getLon())
                .with("osmid", poi.getId());
      }
    }
    return foundAny ? fc.build().getBytes() : null;
  }

  /**
   * Find POI closest to given coordinate
   */
  protected byte[] findPoiByCoordinate(final PoiExtension pex, final boolean[] exacts, final String... geocodes) {
    // Anything other than exactly two terms returns null without searching.
    if (geocodes != null && geocodes.length == 2) {
      final double lat = Double.parseDouble(geocodes[0].trim());
      final double lon = Double.parseDouble(geocodes[1].trim());
      final OsmNode poi = pex.findClosestPoiByCoordinate(lat, lon, null);
      if (poi != null) {
        // The distance is output rounded by DF2 and labelled in km.
        final double dist = GeoUtils.calcDistance(lat, lon, poi.getLat(), poi.getLon());
        return new GeoJsonBuilder()
                .pointFeature(new LatLon(poi.getLat(), poi.getLon()))
                .with("name", poi.getName())
                .with("dist", Utils.DF2(dist) + " km")
                .with("clazz", poi.getClazz())
                .with("lat", poi.getLat())
                .with("lon", poi.getLon())
                .with("osmid", poi.getId())
                .build().getBytes();
      }
    }
    return null;
  }

}
