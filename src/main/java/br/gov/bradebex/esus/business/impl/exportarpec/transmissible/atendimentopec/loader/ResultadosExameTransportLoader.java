/*
 * Builds the exam-result transports for one professional attendance. It fetches the exams of the
 * given record whose result was registered in that attendance, leaving out procedures of the
 * OFERTAS_CUIDADOS_INTEGRADOS group. Each exam that has a specific detail then becomes a
 * transport. ExameToTransportUtils produces the result values, using the injected
 * ExameResultadoService.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader;

import br.gov.bradebex.esus.ExameToTransportUtils;
import br.gov.bradebex.esus.cds.transport.dto.common.ResultadosExameTransport;
import br.gov.bradebex.esus.model.res.exame.ExameRequisitado;
import br.gov.bradebex.esus.model.res.exame.q4.QExameRequisitado;
import br.gov.bradebex.esus.pec.business.impl.user.exameresultado.ExameResultadoService;
import br.ufsc.bridge.pec.data.DAO;
import br.ufsc.bridge.pec.model.procedimento.GrupoProcedimentos;
import br.ufsc.bridge.pec.model.procedimento.q4.QProcedimento;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Repository;

@Repository
public class ResultadosExameTransportLoader {

    private final DAO dao;
    private final ExameResultadoService exameResultadoService;
    public ResultadosExameTransportLoader(DAO inDao, ExameResultadoService inExameResultadoService) {
        dao = inDao;
        exameResultadoService = inExameResultadoService;
    }


    /**
     * Filters on atendimentoProfissionalResultado, so an exam requested in this attendance but
     * resulted in another one is excluded. The group filter is the opposite of the one in
     * SolicitacaoOciTransportLoader, so a procedure appears in only one of the two exports.
     */
    public List<ResultadosExameTransport> getResultadosExameTransport(Long atendimentoProfissionalId, Long prontuarioId) {
        // Copying into a HashSet drops duplicate entities. Its iteration order, and therefore the
        // order of the returned list, is not fixed.
        Set<ExameRequisitado> resultadosExames = new HashSet<>(
                dao.queryFactory().query().select(QExameRequisitado.exameRequisitado)
                        .from(QExameRequisitado.exameRequisitado)
                        .join(QProcedimento.procedimento)
                        .on(QExameRequisitado.exameRequisitado.procedimento().id.eq(QProcedimento.procedimento.id))
                        .where(QExameRequisitado.exameRequisitado.atendimentoProfissionalResultado().id.eq(atendimentoProfissionalId))
                        .where(QExameRequisitado.exameRequisitado.prontuario().id.eq(prontuarioId))
                        .where(QProcedimento.procedimento.grupo.ne(GrupoProcedimentos.OFERTAS_CUIDADOS_INTEGRADOS.getId()))
                        .fetch());
        List<ResultadosExameTransport> exameTransports = new LinkedList<>();
        if (!resultadosExames.isEmpty()) {
            for (ExameRequisitado exameRequisitado : resultadosExames) {
                // Exams without a specific detail are skipped entirely and produce no transport,
                // even when they have dates.
                if (exameRequisitado.getProcedimentoExameDetalheEspecifico() != null) {
                    exameTransports.add(ResultadosExameTransport.builder()
                            .exame(exameRequisitado.getProcedimento().getCodigoMS())
                            .dataSolicitacao(exameRequisitado.getDataSolicitacao())
                            .dataRealizacao(exameRequisitado.getDataRealizacao())
                            .dataResultado(exameRequisitado.getDataResultado())
                            .resultadoExame(ExameToTransportUtils.extractExameResultadoEspecifico(exameRequisitado, exameResultadoService))
                            .build());
                }
            }
        }

        return exameTransports;
    }

}
