/*
 * Stores entities through the shared DAO; callers build the entity fully and then call save once,
 * as the citizen save command does.
 */
package br.gov.bradebex.esus;

import br.ufsc.bridge.pec.data.DAO;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Saves entities in the running transaction.
 */
@Service
@RequiredArgsConstructor
public class CrudService {

	private final DAO dao;

	/** Persists a new entity; one already managed is left to the transaction's flush. */
	public void save(Object entity) {
		dao.persist(entity);
	}
}
