/*
 * Lists the OFERTAS_CUIDADOS_INTEGRADOS procedures requested in one professional attendance of a
 * record, with one transport per distinct procedure code.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader;

import br.gov.bradebex.esus.cds.transport.dto.common.SolicitacaoOciTransport;
import br.gov.bradebex.esus.model.res.exame.q4.QExameRequisitado;
import br.ufsc.bridge.pec.data.DAO;
import br.ufsc.bridge.pec.model.procedimento.GrupoProcedimentos;
import br.ufsc.bridge.pec.model.procedimento.q4.QProcedimento;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Repository;

@Repository
public class SolicitacaoOciTransportLoader {

    private final DAO dao;

    public SolicitacaoOciTransportLoader(DAO inDao) {
        dao = inDao;
    }

    /**
     * Only exams that meet three conditions count: they were requested in this attendance through
     * atendimentoProfissionalSolicitacao, they belong to an exam requisition, and they belong to
     * the given record. Exams without a requisition are left out even when they are in the group.
     */
    public List<SolicitacaoOciTransport> getSolicitacaoOciTransport(Long atendimentoProfissionalId, Long prontuarioId) {

        List<SolicitacaoOciTransport> solicitacaoOciTransports = new ArrayList<>();


        // Only the procedure code is selected, and the HashSet collapses repeats. For example, two
        // requisitions of the same procedure give a single transport. The order of the result is
        // not fixed.
        Set<String> procedimentos = new HashSet<>(
                dao.queryFactory()
                        .query()
                        .from(QExameRequisitado.exameRequisitado)
                        .select(QProcedimento.procedimento.codigoMS)
                        .join(QExameRequisitado.exameRequisitado.procedimento(), QProcedimento.procedimento)
                        .where(
                                QExameRequisitado.exameRequisitado.atendimentoProfissionalSolicitacao().id
                                        .eq(atendimentoProfissionalId),
                                QExameRequisitado.exameRequisitado.requisicaoExame().isNotNull(),
                                QExameRequisitado.exameRequisitado.prontuario().id
                                        .eq(prontuarioId),
                                QProcedimento.procedimento.grupo
                                    .eq(GrupoProcedimentos.OFERTAS_CUIDADOS_INTEGRADOS.getId()))
                        .fetch());

        // Each transport carries only the code, stored as its SIGTAP code. No dates or requisition
        // data are set.
        for(String procedimento: procedimentos){
           SolicitacaoOciTransport solicitacaoOci = new SolicitacaoOciTransport();
           solicitacaoOci.setCodigoSigtap(procedimento);
           solicitacaoOciTransports.add(solicitacaoOci);
        }

        return solicitacaoOciTransports;
    }

}
