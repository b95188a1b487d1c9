/*
 * Implemented by PaisService; the ACS save command depends on this interface.
 */
package br.gov.bradebex.esus;

import br.ufsc.bridge.pec.model.endereco.Pais;

/**
 * Countries by id.
 */
public interface IPaisService {

	Pais getPais(Long id);
}
