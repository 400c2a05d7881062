/*
 * Helpers for travelling-salesman tours over a square cost matrix mx, where mx[a][b] is the cost
 * from station a to station b. A tour is an int array of station indices, and it forms a ring when
 * its last entry repeats the first. Tours start from createInitialRingTour and are built by the
 * greedy, star or distance-sorting constructors. The 2-opt, insertion, annealing and permutation
 * improvers then reshape them. Negative costs and costs from INFINITY up count as unusable.
 */
package de.cm.osm2po.tsp;

import de.cm.osm2po.misc.ArrayUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;

public class TspUtils {

	private TspUtils() {
		// pur static...
	}

	/**
	 * Two-digit year, month and day, a dash, then hours, minutes and seconds on a 24-hour clock.
	 */
	public static final DateFormat DF = new SimpleDateFormat("yyMMdd-HH:mm:ss");

	/**
	 * INFINITY is thus 2^54 = 18014398509481984, and FINITY, one below it, is the largest cost
	 * treated as usable.
	 */
	public static final int FINITY_BITS = 64 - 10;

	public static final long INFINITY = 1l << FINITY_BITS;

	public static final long FINITY = INFINITY - 1;

	public static final boolean isInfinite(long v) {
		return (v < 0) || (v >= INFINITY);
	}

	/**
	 * Seeded 48-bit linear congruential generator, so the same seed always gives the same
	 * sequence.
	 */
	public static final class Random {

		private static final long multiplier = 0x5DEECE66Dl;
		private static final long addend = 0xBl;
		private static final long mask = (1l << 48) - 1;

		private long rnd;

		public Random(long seed) {
			rnd = (seed ^ multiplier) & mask;
		}

		public final int nextInt() {
			rnd = (rnd * multiplier + addend) & mask;
			return (int) (rnd >>> 16);
		}
	}

	/**
	 * Assumes a square matrix; every row becomes a new array of length mx.length, so writes to the
	 * copy never reach mx.
	 */
	public static long[][] copyMatrix(long[][] mx) {
		final int n = mx.length;
		final long[][] mxc = new long[n][n];
		for (int i = 0; i < n; i++) {
			mxc[i] = Arrays.copyOf(mx[i], n);
		}
		return mxc;
	}

	public static int[] createInitialTour(long[][] mx, boolean asRing) {
		int[] tour = createInitialRingTour(mx);
		if (!asRing) {
			tour = Arrays.copyOf(tour, tour.length - 1);
		}
		return tour;
	}

	/**
	 * One slot more than there are stations, with the last set back to station 0 to close the
	 * ring, e.g. {0,1,2,3,0} for 4 stations.
	 */
	public static int[] createInitialRingTour(long[][] mx) {
		final int n = mx.length + 1;
		final int[] tour = new int[n];
		for (int i = 0; i < n; i++) {
			tour[i] = i;
		}
		tour[n - 1] = tour[0];
		return tour;
	}

	public static long calcTourCosts(final int[] ts, long[][] mx) {
		return calcTourCosts(ts, mx, FINITY);
	}

	public static long calcTourCosts(final int[] ts, long[][] mx, long limit) {
		// Out-of-range limits become FINITY, so INFINITY or Long.MAX_VALUE mean no limit.
		if (limit > FINITY || limit < 0) {
			limit = FINITY;
		}
		long costs = 0;
		for (int i = 1; i < ts.length; i++) {
			final long mxc = mx[ts[i - 1]][ts[i]];
			if (mxc > FINITY || mxc < 0) {
				return INFINITY;
			}
			costs += mxc;
			// Edges 3, 4, 5 with limit 6 return INFINITY after the second edge. Each edge is at
			// most FINITY, so the sum stays below twice FINITY and cannot overflow.
			if (costs > limit) {
				return INFINITY;
			}
		}
		return costs;
	}

	/**
	 * Sums the edges from position x1 to x2, e.g. x1=1, x2=3 adds ts[1]->ts[2] and ts[2]->ts[3];
	 * it makes no INFINITY checks and returns 0 when x2 <= x1.
	 */
	public static long calcSubTourCosts(final int[] ts, long[][] mx, int x1,
			int x2) {
		long costs = 0;
		for (int x = x1; x < x2; x++) {
			costs += mx[ts[x]][ts[x + 1]];
		}
		return costs;
	}

	/**
	 * Returns false as soon as a direct cost exceeds the detour through a third station k; the
	 * diagonal is never tested.
	 */
	public static boolean isTriangleInequalityGiven(long[][] mx) {
		for (int i = 0; i < mx.length; i++) {
			for (int j = 0; j < mx.length; j++) {
				if (i != j) {
					for (int k = 0; k < mx.length; k++) {
						if (k != i && k != j) {
							final long m = mx[i][j];
							final long v = mx[i][k] + mx[k][j];
							if (m > v) {
								return false;
							}
						}
					}
				}
			}
		}
		return true;
	}

	public static boolean isSymmetryGiven(long[][] mx) {
		for (int i = 0; i < mx.length; i++) {
			for (int j = 0; j < mx.length; j++) {
				if (mx[i][j] != mx[j][i]) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Tour {0,4,2,3,1,0}, x1=2, x2=3 with both flags gives {0,2,3,0}; with neither it gives {2,3}.
	 */
	public static int[] createSubTour(int[] tour, int x1, int x2,
			boolean makeRing, boolean startAt0) {
		final int nStations = x2 - x1 + 1;
		int subTourLenth = nStations;
		if (startAt0) {
			subTourLenth++;
		}
		if (makeRing) {
			subTourLenth++;
		}
		final int[] subTour = new int[subTourLenth];

		if (startAt0) {
			System.arraycopy(tour, x1, subTour, 1, nStations);
			subTour[0] = tour[0];
		} else {
			System.arraycopy(tour, x1, subTour, 0, nStations);
		}
		if (makeRing) {
			subTour[subTourLenth - 1] = subTour[0];
		}
		return subTour;
	}

	/**
	 * Returns false if reordering the inner stations of the short path ending at tour[x1], both
	 * ends fixed, is strictly cheaper. x1=3 tests one swap, 4 adds three orders, 5 or more adds
	 * twelve; 2 or less returns true.
	 */
	public static boolean isLast5TourOptimal(long[][] mx, int[] tour, int x1) {
		if (x1 > 2) {
			final int city5 = tour[x1 - 0]; // new in
			final int city4 = tour[x1 - 1];
			final int city3 = tour[x1 - 2];
			final int city2 = tour[x1 - 3];
			final long[] row2 = mx[city2];
			final long[] row3 = mx[city3];
			final long[] row4 = mx[city4];
			final long oldCost2 = row2[city3] + row3[city4] + row4[city5];
			final long newCost2 = row2[city4] + row4[city3] + row3[city5];
			if (newCost2 < oldCost2) {
				return false;
			}
			if (x1 > 3) {
				final int city1 = tour[x1 - 4];
				final long[] row1 = mx[city1];
				final long oldCost3 = row1[city2] + oldCost2;
				if (oldCost3 > row1[city4] + row4[city2] + row2[city3]
						+ row3[city5]) {
					return false;
				}
				if (oldCost3 > row1[city4] + row4[city3] + row3[city2]
						+ row2[city5]) {
					return false;
				}
				if (oldCost3 > row1[city3] + row3[city4] + row4[city2]
						+ row2[city5]) {
					return false;
				}
				if (x1 > 4) {
					final int city0 = tour[x1 - 5];
					final long[] row0 = mx[city0];
					final long oldCost4 = oldCost3 + row0[city1];

					// Subtracting row0[city4] equals adding that edge to each candidate below,
					// which all start city0 -> city4 and cover all six orders of the rest; groups
					// b and c do the same for city3 and city2, three orders each.
					final long oldCost4a = oldCost4 - row0[city4];
					if (oldCost4a > row4[city3] + row3[city1] + row1[city2]
							+ row2[city5]) {
						return false;
					}
					if (oldCost4a > row4[city3] + row3[city2] + row2[city1]
							+ row1[city5]) {
						return false;
					}
					if (oldCost4a > row4[city1] + row1[city2] + row2[city3]
							+ row3[city5]) {
						return false;
					}
					if (oldCost4a > row4[city1] + row1[city3] + row3[city2]
							+ row2[city5]) {
						return false;
					}
					if (oldCost4a > row4[city2] + row2[city1] + row1[city3]
							+ row3[city5]) {
						return false;
					}
					if (oldCost4a > row4[city2] + row2[city3] + row3[city1]
							+ row1[city5]) {
						return false;
					}

					final long oldCost4b = oldCost4 - row0[city3];

					if (oldCost4b > row3[city4] + row4[city2] + row2[city1]
							+ row1[city5]) {
						return false;
					}
					if (oldCost4b > row3[city4] + row4[city1] + row1[city2]
							+ row2[city5]) {
						return false;
					}
					if (oldCost4b > row3[city2] + row2[city4] + row4[city1]
							+ row1[city5]) {
						return false;
					}

					final long oldCost4c = oldCost4 - row0[city2];
					if (oldCost4c > row2[city1] + row1[city4] + row4[city3]
							+ row3[city5]) {
						return false;
					}
					if (oldCost4c > row2[city3] + row3[city4] + row4[city1]
							+ row1[city5]) {
						return false;
					}
					if (oldCost4c > row2[city4] + row4[city3] + row3[city1]
							+ row1[city5]) {
						return false;
					}
				}
			}
		}
		return true;
	}

	public static int[] createGreedyRingTour(long[][] mx) {
		final int[] tour = createInitialRingTour(mx);
		return createGreedyTour(mx, tour);
	}

	/**
	 * Nearest neighbour: each slot from 1 receives, by swap, the unplaced station cheapest to
	 * reach from the slot before. With row 0 = {0,5,2,9}, {0,1,2,3,0} first becomes {0,2,1,3,0}.
	 */
	public static int[] createGreedyTour(long[][] mx, int[] initialTour) {
		final int[] tour = Arrays.copyOf(initialTour, initialTour.length);
		for (int y = 1; y < tour.length - 2; y++) {
			long minCosts = INFINITY;
			final int prev = tour[y - 1];
			int minX = y;
			for (int x = y; x < tour.length - 1; x++) {
				final int next = tour[x];
				final long costs = mx[prev][next];
				// Ties keep the first candidate; a cost of INFINITY or more is never picked, so
				// slot y stays unchanged if all are.
				if (costs < minCosts) {
					minX = x;
					minCosts = costs;
				}
			}
			final int swap = tour[y];
			tour[y] = tour[minX];
			tour[minX] = swap;
		}
		return tour;
	}

	public static int[] createBestGreedyRingTour(long[][] mx) {
		return createBestGreedyTour(mx, true);
	}

	/**
	 * Keeps the cheapest greedy ring over all start stations, the earlier start winning ties,
	 * rotated to begin at 0. With forRing false it returns the one greedy ring from 0. If no start
	 * costs below INFINITY, the result stays all zeros.
	 */
	public static int[] createBestGreedyTour(long[][] mx, boolean forRing) {
		if (!forRing) {
			return createGreedyRingTour(mx);
		}
		final int n = mx.length;
		long minCost = INFINITY;
		final int[] minTour = new int[n + 1];
		for (int x = 0; x < n; x++) {
			int[] tour = createInitialRingTour(mx);
			tour[0] = tour[n] = tour[x];
			tour[x] = 0;
			tour = createGreedyTour(mx, tour);
			long cost = calcTourCosts(tour, mx);
			if (cost < minCost) {
				minCost = cost;
				int x0 = 0;
				while (tour[x0] != 0) {
					x0++;
				}
				// For n=4 and {2,1,0,3,2}, x0=2: {0,3,2} lands at 0..2, then {2,1} at 2..3, giving
				// {0,3,2,1,0}. minTour[n] is written only when x0=0, and then with 0.
				System.arraycopy(tour, x0, minTour, 0, n - x0 + 1);
				System.arraycopy(tour, 0, minTour, n - x0, x0);
			}
		}
		return minTour;
	}

	public static int[] createStarRingTour(long[][] mx) {
		final int[] initialTour = createInitialRingTour(mx);
		return createStarTour(mx, initialTour);
	}

	/**
	 * Selection sort of inner stations by rising mean cost from the first station and to the last,
	 * first one on ties; the ends stay fixed.
	 */
	public static int[] createStarTour(long[][] mx, int[] initialTour) {
		final int[] tour = Arrays.copyOf(initialTour, initialTour.length);
		for (int i = 1; i < tour.length - 1; i++) {
			long min = INFINITY;
			for (int j = i; j < tour.length - 1; j++) {
				final long costFirst = mx[tour[0]][tour[j]];
				final long costLast = mx[tour[j]][tour[tour.length - 1]];
				// This parses as (costFirst + costLast) >>> 1, e.g. (4 + 7) >>> 1 = 5.
				final long avg = costFirst + costLast >>> 1;
				if (avg < min) {
					min = avg;
					final int swap = tour[i];
					tour[i] = tour[j];
					tour[j] = swap;
				}
			}
		}
		return tour;
	}

	/**
	 * Source first, then the rest by rising cost from source, lower index on ties: source 2 with
	 * row {3,5,0,3} gives {2,0,3,1}.
	 */
	public static int[] sortStationsByDistanceFrom(final long[][] mx,
			final int source) {
		final int targets[] = createInitialTour(mx, false);
		targets[source] = targets[0];
		targets[0] = source;
		for (int i = 1; i < targets.length; i++) {
			long min = INFINITY;
			int minJ = i;
			for (int j = i; j < targets.length; j++) {
				final long cost = mx[source][targets[j]];
				if (cost == min) {
					if (targets[j] < targets[minJ]) {
						minJ = j;
					}
				} else if (cost < min) {
					min = cost;
					minJ = j;
				}
			}
			final int swap = targets[i];
			targets[i] = targets[minJ];
			targets[minJ] = swap;
		}
		return targets;
	}

	public static int[] createTwoOptRingTour(long[][] mx) {
		final int[] tour = createInitialRingTour(mx);
		return improveTwoOpt(mx, tour);
	}

	/** first improvement */
	public static int[] improveTwoOpt(long[][] mx, int[] initialTour) {
		// Reverses spans of inner slots, longest first, keeping a reversal only if the tour gets
		// cheaper, and sweeps again until a sweep changes nothing.
		final int[] tour = Arrays.copyOf(initialTour, initialTour.length);
		long minCosts = calcTourCosts(tour, mx);
		boolean improved = true;
		while (improved) {
			improved = false;
			for (int dx = tour.length - 2; dx > 1; dx--) {
				int x = 1;
				for (int y = x + dx - 1; y < tour.length - 1; y++) {
					ArrayUtils.intArrayReverse(tour, x, y);
					// The current best as the limit lets the scan stop early; aborted candidates
					// return INFINITY and fail.
					final long newCosts = calcTourCosts(tour, mx, minCosts);
					if (newCosts < minCosts) {
						minCosts = newCosts;
						improved = true;
					} else {
						ArrayUtils.intArrayReverse(tour, x, y);
					}
					x++;
				}
			}
		}
		return tour;
	}

	public static int[] createInsertionRingTour(long[][] mx) {
		final int[] tour = createInitialRingTour(mx);
		return improveInsertion(mx, tour);
	}

	/** first improvement */
	public static int[] improveInsertion(long[][] mx, int[] initialTour) {
		// Moves a station between every pair of inner slots, keeps only cheaper results, undoes
		// the rest, and sweeps until nothing helps.
		final int[] tour = Arrays.copyOf(initialTour, initialTour.length);
		long minCosts = calcTourCosts(tour, mx);
		boolean improved = true;
		while (improved) {
			improved = false;
			for (int y = 1; y < tour.length - 2; y++) {
				for (int x = 1; x < tour.length - 1; x++) {
					if (x != y) {
						ArrayUtils.intArrayMove(tour, x, y, 1);
						final long newCosts = calcTourCosts(tour, mx, minCosts);
						if (newCosts < minCosts) {
							minCosts = newCosts;
							improved = true;
						} else {
							ArrayUtils.intArrayMove(tour, y, x, 1);
						}
					}
				}
			}
		}
		return tour;
	}

	public static int[] createSimulatedAnnealingRingTour(long[][] mx) {
		final int[] tour = createInitialRingTour(mx);
		return improveSimulatedAnnealing(mx, tour);
	}

	public static int[] improveSimulatedAnnealing(long[][] mx,
			int[] initialTour) {
		// Each round restarts from the best tour, tries n * 2000 random swaps of two inner slots,
		// and takes any result below minCost * (1 + heat) as the new base. The best tour seen is
		// returned.
		final int[] minTour = Arrays.copyOf(initialTour, initialTour.length);
		long minCost = calcTourCosts(minTour, mx);

		final Random rnd = new Random(Arrays.hashCode(minTour));
		final int n = minTour.length;
		final int[] accTour = new int[n];
		final int[] curTour = new int[n];

		double heat = 2.0;
		final double annealing = 0.9;

		final int nMutations = n * 2000;
		// A tour of length 2 or less has no inner position to move.
		while (heat > 0.01 && n > 2) {
			final long oldCost = minCost;
			System.arraycopy(minTour, 0, accTour, 0, n);
			// With minCost 1000 and heat 2.0, costs up to 2999 are accepted.
			final long threshold = (long) (minCost * (1 + heat));

			for (int i = 0; i < nMutations; i++) {
				System.arraycopy(accTour, 0, curTour, 0, n);
				// Indices fall in 1..n-2, so the tour ends never move.
				int x = (rnd.nextInt() & (Integer.MAX_VALUE)) % (n - 2) + 1;
				int y = (rnd.nextInt() & (Integer.MAX_VALUE)) % (n - 2) + 1;
				ArrayUtils.intArraySwap(curTour, x, y);

				long curCost = calcTourCosts(curTour, mx, threshold);
				if (INFINITY != curCost && curCost < threshold) {
					System.arraycopy(curTour, 0, accTour, 0, n);
					if (curCost < minCost) {
						minCost = curCost;
						System.arraycopy(curTour, 0, minTour, 0, n);
					}
				}
			}
			// A tour of cost 0 cannot be improved, and the ratio below would make the heat infinite.
			if (0 == minCost) {
				break;
			}
			// A gain raises heat by the ratio, 1200 to 1000 giving x1.2; no gain cools it by 0.9.
			// From 2.0 with no gains, 51 rounds pass before heat reaches 0.01.
			final double improvement = (double) oldCost / minCost;
			if (improvement > 1) {
				heat *= improvement;
			} else {
				heat *= annealing;
			}
		}
		return minTour;
	}

	public static int[] create2poRingTour(long[][] mx) {
		final int[] tour = createInitialRingTour(mx);
		return improve2po(mx, tour);
	}

	/**
	 * Each round runs insertion, annealing, 2-opt on the tour and 2-opt, annealing, insertion on a
	 * copy, keeping the cheaper result and the first on ties.
	 */
	public static int[] improve2po(long[][] mx, int[] initialTour) {
		final long initialCost = calcTourCosts(initialTour, mx);
		long newCost, newCost2;
		long improvedCost = initialCost;
		int[] tour = Arrays.copyOf(initialTour, initialTour.length);
		do {
			int[] tour2 = Arrays.copyOf(tour, tour.length);

			tour = improveTwoOpt(mx, improveSimulatedAnnealing(mx,
					improveInsertion(mx, tour)));
			newCost = calcTourCosts(tour, mx);

			tour2 = improveInsertion(mx, improveSimulatedAnnealing(mx,
					improveTwoOpt(mx, tour2)));
			newCost2 = calcTourCosts(tour2, mx);

			if (newCost2 < newCost) {
				newCost = newCost2;
				tour = tour2;
			}
			// improvedCost strictly falls and tour costs are never negative, so the loop always
			// ends.
			if (newCost >= improvedCost) {
				break;
			} else {
				improvedCost = newCost;
			}
		} while (true);

		return tour;
	}

	public static int[] createPermuteRingTour(long[][] mx) {
		final int[] initialTour = createInitialRingTour(mx);
		return optimizePermuteTour(mx, initialTour);
	}

	/** complete permutation */
	public static int[] optimizePermuteTour(long[][] mx, int[] tour) {
		// Exhaustive search over orders of slots 1..length-2. tour is permuted in place, but every
		// swap is undone.
		long mincost = calcTourCosts(tour, mx);
		final int[] mintour = new int[tour.length];
		final long newCost = improvePermute(1, tour.length - 2, mx, tour, 0,
				mintour, mincost);
		// Returns null when no order is strictly cheaper, ties included.
		return newCost < mincost ? mintour : null;
	}

	/**
	 * Returns false only when reordering the stations strictly between x1 and x2 makes the path
	 * from tour[x1] to tour[x2] cheaper.
	 */
	public static boolean isSubTourOptimal(long[][] mx, int[] tour, int x1,
			int x2) {

		final long oldCost = calcSubTourCosts(tour, mx, x1, x2);
		final long newCost = improvePermute(x1 + 1, x2 - 1, mx, tour, 0l, null,
				oldCost);
		if (oldCost > newCost) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Fixes slot x1 with each station from x1..x2 in turn, adds the edge from the slot before, and
	 * recurses. A branch is cut once its partial cost exceeds mincost. Returns the lowest full
	 * cost, never above the mincost given.
	 */
	private static long improvePermute(int x1, int x2, long[][] mx, int[] tour,
			long cost, int[] mintour, long mincost) {

		// The last slot adds both its edges, closing the path at tour[x2 + 1]; <= lets a later
		// equal-cost order overwrite mintour.
		if (x1 == x2) {
			cost += mx[tour[x1 - 1]][tour[x1]];
			cost += mx[tour[x1]][tour[x1 + 1]];
			if (cost <= mincost) {
				mincost = cost;
				if (mintour != null) {
					System.arraycopy(tour, 0, mintour, 0, tour.length);
				}
			}
		} else {
			for (int k = x1; k <= x2; k++) {
				final long newCost = cost + mx[tour[x1 - 1]][tour[k]];
				if (newCost <= mincost) {
					int tmp = tour[k];
					tour[k] = tour[x1];
					tour[x1] = tmp;

					mincost = improvePermute(x1 + 1, x2, mx, tour, newCost,
							mintour, mincost);

					tmp = tour[k];
					tour[k] = tour[x1];
					tour[x1] = tmp;
				}
			}
		}
		return mincost;
	}

	/**
	 * Slides a ten-slot window x1..x1+9 from slot 1 onward, replacing each window by its cheapest
	 * order between fixed neighbours; tours under 12 entries return unchanged.
	 */
	public static int[] improvePermute10(long[][] mx, int[] initialTour) {
		final int tourLen = initialTour.length;
		int[] tour = Arrays.copyOf(initialTour, tourLen);
		int x1 = 1;
		for (int x2 = 10; x2 < tourLen - 1; x2++) {
			final int[] mintour = Arrays.copyOf(tour, tourLen);
			// With Long.MAX_VALUE the first full order always qualifies, so mintour always
			// receives a cheapest order.
			improvePermute(x1, x2, mx, tour, 0l, mintour, Long.MAX_VALUE);
			tour = mintour;
			x1++;
		}
		return tour;
	}

	/**
	 * {1, 22} with colwidth 3 gives "{  1,  22}"; a negative colwidth becomes a left-justify flag.
	 */
	public static String prettyPrintArray(final long[] arr, final int colwidth) {
		final StringBuilder sb = new StringBuilder(arr.length * (colwidth + 3));
		final String f = "%" + colwidth + "s";
		sb.append('{');
		for (int i = 0; i < arr.length; i++) {
			if (i != 0) {
				sb.append(", ");
			}
			sb.append(String.format(f, arr[i]));
		}
		sb.append('}');
		return sb.toString();
	}

	public static String prettyPrintArray(final int[] arr, final int colwidth) {
		final StringBuilder sb = new StringBuilder(arr.length * (colwidth + 3));
		final String f = "%" + colwidth + "s";
		sb.append('{');
		for (int i = 0; i < arr.length; i++) {
			if (i != 0) {
				sb.append(", ");
			}
			sb.append(String.format(f, arr[i]));
		}
		sb.append('}');
		return sb.toString();
	}

	public static String prettyPrintMatrix(long[][] mx) {
		if (null == mx) {
			return null;
		}
		final long maxValue = findMaxValue(mx);
		final int n = mx.length;
		// Digits of the largest off-diagonal value, at least 1: 12345 gives floor(4.09) + 1 = 5.
		final int fl = maxValue <= 0 ? 1 : ((int) StrictMath.log10(maxValue)) + 1;
		final String fl2 = "%" + (fl + 2) + "s";
		final String fl1 = "%" + (fl + 1) + "s";
		final StringBuilder sb = new StringBuilder(n * n * fl);
		sb.append("{//       ");
		for (int i = 0; i < n; i++) {
			sb.append(String.format(fl2, i));
		}
		sb.append('\n');
		for (int y = 0; y < n; y++) {
			if (y > 0) {
				sb.append('\n');
			}

			// Header and row prefixes are both 10 characters, and the "{" or "," before each cell
			// makes it fl + 2 wide like a header cell, so columns line up.
			sb.append("/*" + String.format("%4s", y) + " */ ");
			sb.append('{');
			for (int x = 0; x < n; x++) {
				if (x > 0) {
					sb.append(",");
				}
				final long cost = mx[y][x];
				String scost = isInfinite(cost) ? "oo" : String.valueOf(cost);
				scost = String.format(fl1, scost);
				sb.append(scost);
			}
			sb.append("},");
		}
		sb.append("\n};");
		return sb.toString();
	}

	/**
	 * Assumes a square matrix, skips the diagonal and never returns below 0.
	 */
	public static long findMaxValue(long[][] arr) {
		final int n = arr.length;
		long max = 0l;
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				if (i != j) {
					final long mxv = arr[i][j];
					if (mxv > max) {
						max = mxv;
					}
				}
			}
		}
		return max;
	}

	public static long findMaxValue(long[] arr) {
		final int n = arr.length;
		long max = 0;
		for (int i = 0; i < n; i++) {
			final long val = arr[i];
			if (val > max) {
				max = val;
			}
		}
		return max;
	}

	/**
	 * One greedy ring per start station, built as in createBestGreedyTour; tours[x] began at
	 * station x and is optionally rotated to start at 0.
	 */
	public static int[][] createGreedyRingTours(long[][] mx,
			boolean shift0ToLeft) {
		final int n = mx.length;
		final int[][] tours = new int[n][];
		for (int x = 0; x < n; x++) {
			int[] tour = createInitialRingTour(mx);
			tour[0] = tour[n] = tour[x];
			tour[x] = 0;
			tour = createGreedyTour(mx, tour);
			if (shift0ToLeft) {
				int x0 = 0;
				while (tour[x0] != 0) {
					x0++;
				}
				final int tourShift[] = new int[n + 1];
				System.arraycopy(tour, x0, tourShift, 0, n - x0 + 1);
				System.arraycopy(tour, 0, tourShift, n - x0, x0);
				tour = tourShift;
			}
			tours[x] = tour;
		}
		return tours;
	}

	/**
	 * Scales a copy, leaving mx unchanged; a factor of 0 gives all zeros.
	 */
	public static long[][] multiplyMx(long[][] mx, long factor) {
		final long[][] mx2 = copyMatrix(mx);

		for (int y = 0; y < mx.length; y++) {
			for (int x = 0; x < mx.length; x++) {
				mx2[y][x] *= factor;
			}
		}

		return mx2;
	}
}
