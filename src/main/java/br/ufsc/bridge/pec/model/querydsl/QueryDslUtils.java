/*
 * Wraps a QueryDSL JPAQuery to add helpers; wrap is the only way in from outside the package,
 * since the wrapper's constructor is package-private.
 */
package br.ufsc.bridge.pec.model.querydsl;

import com.querydsl.jpa.impl.JPAQuery;

public final class QueryDslUtils {

	private QueryDslUtils() {
	}

	public static QueryWrapper wrap(JPAQuery<?> query) {
		return new QueryWrapper(query);
	}

	public static class QueryWrapper {

		private final JPAQuery<?> query;

		QueryWrapper(JPAQuery<?> query) {
			this.query = query;
		}

		/** True when the query finds at least one row. */
		public boolean exists() {
			// fetchFirst limits the query to one row, so the check costs a single fetch.
			return query.fetchFirst() != null;
		}
	}
}
