/*
 * Returns the DAO's getReference for a non-null id, and null for a null id without calling the
 * DAO.
 */
package br.gov.bradebex.esus;

import br.ufsc.bridge.pec.data.DAO;
import br.ufsc.bridge.pec.model.endereco.Pais;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class PaisService implements IPaisService {

	private final DAO dao;

	@Override
	public Pais getPais(Long id) {
		return id == null ? null : dao.getReference(Pais.class, id);
	}
}
