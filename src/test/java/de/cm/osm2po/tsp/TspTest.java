package de.cm.osm2po.tsp;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TspTest {

    /** 7 stations on a circle, numbered out of order: the best ring runs round the circle. */
    @Test
    public void solversFindTheKnownOptimum() {
        int[] angleSteps = {0, 3, 5, 1, 6, 2, 4};
        int n = angleSteps.length;
        double[][] xy = new double[n][];
        for (int i = 0; i < n; i++) {
            double a = 2 * Math.PI * angleSteps[i] / n;
            xy[i] = new double[]{Math.cos(a) * 1000, Math.sin(a) * 1000};
        }
        long[][] mx = new long[n][n];
        for (int i = 0; i < n; i++)
            for (int j = 0; j < n; j++)
                mx[i][j] = Math.round(Math.hypot(xy[i][0] - xy[j][0], xy[i][1] - xy[j][1]));
        long optimum = 0;
        for (int step = 0; step < n; step++) optimum += mx[indexOf(angleSteps, step)][indexOf(angleSteps, (step + 1) % n)];

        int[] initial = TspUtils.createInitialRingTour(mx);
        TspResultLogger.EventListener quiet = (event, tour, cost, counter) -> { };
        assertEquals(optimum, TspUtils.calcTourCosts(TspX.improvePermuteAndPrune(mx, initial, 0.0, quiet).getAnyTour(), mx));
        assertEquals(optimum, TspUtils.calcTourCosts(TspA.improvePermuteAndPrune(mx, initial, 0.0, quiet).getAnyTour(), mx));
        assertEquals(optimum, TspUtils.calcTourCosts(TspS.improvePermuteAndPrune(mx, initial, 0.0, quiet).getAnyTour(), mx));
        assertEquals(optimum, TspUtils.calcTourCosts(TspUtils.improveTwoOpt(mx, initial), mx));
        int[] moved = TspUtils.improveInsertion(mx, initial);
        assertEquals(optimum, TspUtils.calcTourCosts(TspUtils.improveTwoOpt(mx, moved), mx));
    }

    private static int indexOf(int[] a, int v) {
        for (int i = 0; i < a.length; i++) if (a[i] == v) return i;
        return -1;
    }
}
