/*
 * Queries Localidade by its ibge column through the DAO's QueryDSL factory, and fetchFirst returns
 * one row even if the code repeats. The citizen save command relies on the null result to reject
 * unknown codes.
 */
package br.gov.bradebex.esus;

import static br.ufsc.bridge.pec.model.endereco.q4.QLocalidade.localidade;

import br.ufsc.bridge.pec.data.DAO;
import br.ufsc.bridge.pec.model.endereco.Localidade;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Finds municipalities by IBGE code.
 */
@Service
@RequiredArgsConstructor
public class LocalidadeService {

	private final DAO dao;

	/** The municipality of the code, or null when none has it. */
	public Localidade getByIbge(String ibge) {
		return dao.queryFactory().selectFrom(localidade).where(localidade.ibge.eq(ibge)).fetchFirst();
	}
}
