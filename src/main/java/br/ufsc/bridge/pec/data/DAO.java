/*
 * Thin wrapper exposing the container-injected JPA EntityManager and a QueryDSL query factory
 * built on it.
 */
package br.ufsc.bridge.pec.data;

import com.querydsl.jpa.impl.JPAQueryFactory;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.stereotype.Repository;

/**
 * The entity manager of the running transaction, with a QueryDSL 4 query factory over it.
 */
@Repository
public class DAO {

	/**
	 * Injected by the container, so every method works against the persistence context of the
	 * running transaction.
	 */
	@PersistenceContext
	private EntityManager em;

	public JPAQueryFactory queryFactory() {
		// A new factory is made per call, and all of them share the same entity manager.
		return new JPAQueryFactory(em);
	}

	public <T> T find(Class<T> type, Object id) {
		return em.find(type, id);
	}

	public <T> T getReference(Class<T> type, Object id) {
		// Returns a reference without loading the row. A missing row shows up only on first
		// access, as EntityNotFoundException.
		return em.getReference(type, id);
	}

	public void persist(Object entity) {
		em.persist(entity);
	}

	public Query createNativeQuery(String sql) {
		return em.createNativeQuery(sql);
	}
}
