/*
 * Answers whether a record's patient is pregnant from the evolutions of the record's W78 problems.
 */
package br.gov.bradebex.esus;

import br.gov.bradebex.esus.atendimento.prenatal.TipoPreNatal;
import br.gov.bradebex.esus.model.res.q4.QProblema;
import br.gov.bradebex.esus.model.res.q4.QProblemaEvolucao;
import br.ufsc.bridge.pec.data.DAO;
import br.ufsc.bridge.pec.model.enums.SituacaoProblemaEnum;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class ProntuarioService {

	private final DAO dao;

	/** Whether the latest evolution of a pregnancy (CIAP W78) problem of the record is active. */
	public Boolean isGestante(Long prontuarioId) {
		QProblema problema = QProblema.problema;
		QProblemaEvolucao evolucao = QProblemaEvolucao.problemaEvolucao;
		// Problem and evolution are joined through coUnicoProblema, and the descending id with
		// fetchFirst picks the newest evolution across all W78 problems of the record.
		SituacaoProblemaEnum situacao = dao.queryFactory().select(evolucao.situacao).from(evolucao, problema)
				.where(problema.coUnicoProblema.eq(evolucao.coUnicoProblema), problema.prontuario().id.eq(prontuarioId),
						problema.ciap().codigoCiap.eq(TipoPreNatal.CIAP_W78))
				.orderBy(evolucao.id.desc()).fetchFirst();
		// Three outcomes: null when no W78 evolution exists, true when the newest one is ATIVO,
		// and false for any other situation.
		return situacao == null ? null : situacao == SituacaoProblemaEnum.ATIVO;
	}
}
