/*
 * Records the progress and outcome of a tour search and passes each milestone to a listener.
 * Callers call onStart first, which sets the baseline tour and costs, clears stored tours and
 * starts the clock. During the search they report through onPermutation,
 * onAlternativeOrBetterTour, onUpperBoundsReduced and onTopLevelProgress. onStop comes last, so
 * that getRunTime measures the run. Tours at the best cost reported so far are kept, and that list
 * resets whenever a cheaper cost arrives.
 */
package de.cm.osm2po.tsp;

import de.cm.osm2po.misc.Utils;

import java.util.ArrayList;
import java.util.List;

public class TspResultLogger {

    /**
     * Rollover point for permutation counting: for example, 3,000,000,042 calls read as "3:42".
     */
    private static final long CARRYON = 1_000_000_000;
    public final EventListener eventListener;

    private int[] initialTour;
    private long initialCosts;
    private long initialBounds;

    /**
     * Captures all tours in case multiple tours have the same (optimal) costs.
     * At max 10 tours.
     */
    private List<int[]> tours = new ArrayList<>();
    /**
     * Counts every tour reported at the current best cost, even those past the tenth, which are
     * not stored.
     */
    private long nSolutions;

    private long costs;
    private long permutCounter;
    private long permutCarryCounter;

    private long stopwatchStart;
    private long stopwatchStop;

    public enum Event {
        INIT('V'),
        IMPROVED('O'),
        ALTERNATIVE('o'),
        UPPERBOUNDSREDUCED('-'),
        TOPLEVELCHANGED('|'),
        ALIVE('/');

        public final char symbol;

        Event(char symbol) {
            this.symbol = symbol;
        }
    }

    public interface EventListener {
        void on(Event event, int[] tour, long cost, String counter);
    }

    public TspResultLogger(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    public long getCosts() {
        return costs;
    }

    public long getInitialCosts() {
        return initialCosts;
    }

    public long getInitialBounds() {
        return initialBounds;
    }

    public int[] getInitialTour() {
        return initialTour;
    }

    public int[] getAnyTour() {
        // Falls back to the initial tour when no tour has been reported since onStart.
        return isEqualOrBetterFound() ? tours.get(0) : initialTour;
    }

    public List<int[]> getSomeTours() {
        return tours;
    }

    public long getNumberOfSolutions() {
        // With nothing reported, the initial tour counts as the single solution.
        return isEqualOrBetterFound() ? nSolutions : 1;
    }

    public String getRunTime() {
        return Utils.msToDhms(stopwatchStop - stopwatchStart);
    }

    public boolean isEqualOrBetterFound() {
        return !tours.isEmpty();
    }

    public final String getPermutationCounter() {
        return permutCarryCounter + ":" + permutCounter;
    }

    /*
     * Logging
     */

    public final void onStart(int[] initialTour, long initialCosts, long bounds) {

        this.initialTour = initialTour;
        this.initialBounds = bounds;
        this.initialCosts = initialCosts;
        // Starting from the initial costs means a first reported tour at equal cost is treated as
        // an alternative, not an improvement.
        this.costs = initialCosts;

        tours.clear();

        stopwatchStart = System.currentTimeMillis();

        eventListener.on(Event.INIT, initialTour, initialCosts, getPermutationCounter());
    }

    public final void onStop() {

        stopwatchStop = System.currentTimeMillis();
    }

    public final void onAlternativeOrBetterTour(int[] tour, long costs) {

        // Only a strictly cheaper cost discards earlier tours and restarts the count; an equal or
        // higher cost is logged as an alternative.
        if (costs < this.costs) {
            nSolutions = 0;
            tours.clear();
            eventListener.on(Event.IMPROVED, tour, costs, getPermutationCounter());
        } else {
            eventListener.on(Event.ALTERNATIVE, tour, costs, getPermutationCounter());
        }
        this.costs = costs;

        if (++nSolutions <= 10) {
            // The clone keeps the stored tour unchanged if the caller later modifies its array.
            tours.add(tour.clone());
        }
    }

    public final void onPermutation(int[] tour) {

        if (++permutCounter == CARRYON) {
            permutCounter = 0;
            ++permutCarryCounter;
            // ALIVE fires once per rollover and always passes cost 0.
            eventListener.on(Event.ALIVE, tour, 0, getPermutationCounter());
        }
    }

    public final void onUpperBoundsReduced(int[] tour, long cost) {
        eventListener.on(Event.UPPERBOUNDSREDUCED, tour, cost, getPermutationCounter());
    }

    public final void onTopLevelProgress(int[] tour) {
        eventListener.on(Event.TOPLEVELCHANGED, tour, 0, getPermutationCounter());
    }

}
