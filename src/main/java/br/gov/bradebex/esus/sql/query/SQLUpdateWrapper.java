/*
 * Thin chain over a QueryDSL update clause: set and where return this, and execute runs the
 * statement and returns the affected row count.
 */
package br.gov.bradebex.esus.sql.query;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.Predicate;
import com.querydsl.sql.dml.SQLUpdateClause;

public class SQLUpdateWrapper {

	private final SQLUpdateClause update;

	/**
	 * Package-private, so only SQLContext in this package creates it.
	 */
	SQLUpdateWrapper(SQLUpdateClause update) {
		this.update = update;
	}

	public <T> SQLUpdateWrapper set(Path<T> path, T value) {
		update.set(path, value);
		return this;
	}

	public SQLUpdateWrapper where(Predicate... predicates) {
		update.where(predicates);
		return this;
	}

	public long execute() {
		return update.execute();
	}
}
