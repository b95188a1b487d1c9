/*
 * Splits an id range into consecutive windows, built lazily as the caller iterates. Each call to
 * iterator starts a fresh cursor at min, so the same pagination can be walked again from the
 * start.
 */
package br.gov.bradebex.esus.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Id windows of a given size from min to max, ascending. Inclusive windows ([from, to], read with
 * between) do not overlap; otherwise each window ends where the next starts. No window when min or
 * max is null.
 */
public class MinMaxPagination implements Iterable<MinMaxPagination.FromTo> {

	private final Long min;
	private final Long max;
	private final long size;
	private final boolean inclusive;

	public MinMaxPagination(Long min, Long max, long size) {
		this(min, max, size, true);
	}

	public MinMaxPagination(Long min, Long max, long size, boolean inclusive) {
		this.min = min;
		this.max = max;
		this.size = size;
		this.inclusive = inclusive;
	}

	@Override
	public Iterator<FromTo> iterator() {
		return new Iterator<FromTo>() {

			// The cursor starts at min, or stays null when either bound is null so that hasNext is
			// false at once.
			private Long next = min == null || max == null ? null : min;

			@Override
			public boolean hasNext() {
				return next != null && next <= max;
			}

			@Override
			public FromTo next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				// Example with min 1, max 10, size 4, inclusive: the cursor goes 1, 5, 9, giving
				// [1,4], [5,8], [9,10], and then 13 > 10 ends it. Non-inclusive gives [1,5],
				// [5,9], [9,10]. The last window is always clamped to max.
				long from = next;
				long end = from + size;
				next = end;
				return new FromTo(from, Math.min(inclusive ? end - 1 : end, max));
			}
		};
	}

	public static class FromTo {

		public final Long from;
		public final Long to;

		public FromTo(Long from, Long to) {
			this.from = from;
			this.to = to;
		}
	}
}
