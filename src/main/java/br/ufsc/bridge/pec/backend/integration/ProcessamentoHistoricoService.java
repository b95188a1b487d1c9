/*
 * Interface with two operations: start a processing run, or delete entries by a list of uuids.
 */
package br.ufsc.bridge.pec.backend.integration;

import java.util.List;

public interface ProcessamentoHistoricoService {

	void start();

	void deleteByUuids(List<String> uuids);
}
