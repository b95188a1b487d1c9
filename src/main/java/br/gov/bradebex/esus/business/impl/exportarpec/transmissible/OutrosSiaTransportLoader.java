/*
 * Collects the exam procedure codes for one professional attendance within one record, keyed by
 * code, covering both the exams that were requested and the exams whose results were evaluated.
 * obterExamesAtendimento runs getExames once for each role and merges the two lists into
 * OutrosSiaTransport objects. Each object's solicitadoAvaliado collection receives the status id
 * of every role in which its code appeared. Both queries join the requested exam to its procedure
 * and exclude the OFERTAS_CUIDADOS_INTEGRADOS group.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible;

import static br.gov.bradebex.esus.model.res.exame.q4.QExameRequisitado.exameRequisitado;
import static br.ufsc.bridge.pec.model.procedimento.q4.QProcedimento.procedimento;

import br.gov.bradebex.esus.cds.common.api.enums.atendimentoindividual.StatusExameDbEnum;
import br.gov.bradebex.esus.cds.transport.dto.common.OutrosSiaTransport;
import br.ufsc.bridge.pec.data.DAO;
import br.ufsc.bridge.pec.model.procedimento.GrupoProcedimentos;

import com.querydsl.core.types.dsl.BooleanExpression;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class OutrosSiaTransportLoader
{
    private final DAO dao;

    public Map<String, OutrosSiaTransport> obterExamesAtendimento(Long atendProfId, Long prontuarioId)
    {
        // A HashMap keeps no order, so callers get the codes in no particular sequence.
        Map<String, OutrosSiaTransport> sias = new HashMap<>();
        List<String> examesSolicitados = getExames(true, atendProfId, prontuarioId);

        // If a code is returned twice here, the later pass replaces the earlier entry with a fresh
        // object, so the code still carries a single SOLICITADO id.
        for (String exame : examesSolicitados)
        {
            OutrosSiaTransport outroSia = new OutrosSiaTransport();
            outroSia.setCodigoExame(exame);
            outroSia.getSolicitadoAvaliado().add(StatusExameDbEnum.SOLICITADO.getId());

            sias.put(exame, outroSia);
        }

        List<String> examesAvaliados = getExames(false, atendProfId, prontuarioId);

        // Example: requested [A, B] and evaluated [B, C] give A with SOLICITADO, B with SOLICITADO
        // then AVALIADO, and C with AVALIADO only. A code evaluated twice gets add called twice on
        // the same collection.
        for (String exame : examesAvaliados)
        {
            if (sias.containsKey(exame))
            {
                sias.get(exame).getSolicitadoAvaliado().add(StatusExameDbEnum.AVALIADO.getId());
            }
            else
            {
                OutrosSiaTransport outroSia = new OutrosSiaTransport();
                outroSia.setCodigoExame(exame);
                outroSia.getSolicitadoAvaliado().add(StatusExameDbEnum.AVALIADO.getId());
                sias.put(exame, outroSia);
            }
        }

        return sias;
    }

    private List<String> getExames(boolean solicitado, Long atendProfId, Long prontuarioId)
    {
        BooleanExpression solicitadoAvaliado;

        // A requested exam counts only if it is linked to a requisicaoExame. An evaluated exam
        // counts by matching the result attendance id alone.
        if (solicitado)
        {
            solicitadoAvaliado = exameRequisitado.atendimentoProfissionalSolicitacao().id.eq(atendProfId)
                    .and(exameRequisitado.requisicaoExame().isNotNull());
        }
        else
        {
            solicitadoAvaliado = exameRequisitado.atendimentoProfissionalResultado().id.eq(atendProfId);
        }

        // Querydsl combines the chained where calls with AND, so both modes also filter by record
        // and exclude the procedure group. The query returns one row per matching exam, so the
        // same code can come back more than once.
        return dao.queryFactory().query()
            .select(procedimento.codigoMS)
            .from(exameRequisitado)
            .join(exameRequisitado.procedimento(), procedimento)
            .where(solicitadoAvaliado)
            .where(exameRequisitado.prontuario().id.eq(prontuarioId))
            .where(procedimento.grupo.ne(GrupoProcedimentos.OFERTAS_CUIDADOS_INTEGRADOS.getId()))
            .fetch();
    }

    public OutrosSiaTransportLoader(final DAO dao)
    {
        this.dao = dao;
    }
}
