/*
 * Queries the prescribed medicine rows of one professional attendance through QueryDSL over the
 * shared DAO and turns them into transport objects.
 */
package br.gov.bradebex.esus.pec.business.impl.user.receita;

import static br.gov.bradebex.esus.model.res.q4.QReceitaMedicamento.receitaMedicamento;

import br.gov.bradebex.esus.cds.transport.dto.common.MedicamentoTransport;
import br.ufsc.bridge.pec.data.DAO;

import com.querydsl.core.types.Projections;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class ReceitaServiceImpl {

	private final DAO dao;

	/** The medicines prescribed in the attendance, in prescription order. */
	public List<MedicamentoTransport> getMedicamentosTransport(Long atendProfId) {
		// Projections.bean sets each MedicamentoTransport property whose name matches a path name,
		// such as codigoCatmat. Ascending id gives insertion order, and no matching rows gives an
		// empty list.
		return dao.queryFactory()
				.select(Projections.bean(MedicamentoTransport.class, receitaMedicamento.codigoCatmat, receitaMedicamento.doseFrequenciaTipo,
						receitaMedicamento.doseFrequenciaQuantidade, receitaMedicamento.doseFrequenciaUnidadeMedida))
				.from(receitaMedicamento)
				.where(receitaMedicamento.atendimentoProfissional().id.eq(atendProfId))
				.orderBy(receitaMedicamento.id.asc())
				.fetch();
	}
}
