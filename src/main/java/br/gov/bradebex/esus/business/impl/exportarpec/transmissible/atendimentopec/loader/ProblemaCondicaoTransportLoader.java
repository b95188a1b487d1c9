/*
 * Builds the problem and condition transports for one professional attendance. Assessed conditions
 * that are not linked to a problem-list entry are collected first from the attendance's
 * assessment. Then the requested problem evolutions of the record are fetched, and each one
 * becomes one transport. For each evolution, the CIAP and CID-10 codes come from this attendance's
 * assessment when it refers to the same problem, and otherwise from the problem itself, gated by
 * the evolution's flags. The DAO and the four fixed query aliases are the only state the methods
 * share.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader;

import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v620.model.ProblemaAvaliadoIncluidoLpcDto;
import br.gov.bradebex.esus.cds.transport.dto.common.ProblemaCondicaoTransport;
import br.gov.bradebex.esus.model.res.EvolucaoAvaliacao;
import br.gov.bradebex.esus.model.res.EvolucaoAvaliacaoCiapCid;
import br.gov.bradebex.esus.model.res.q4.QEvolucaoAvaliacaoCiapCid;
import br.gov.bradebex.esus.model.res.q4.QProblema;
import br.gov.bradebex.esus.model.res.q4.QProblemaEvolucao;
import br.ufsc.bridge.pec.backend.common.util.DateUtils;
import br.ufsc.bridge.pec.data.DAO;
import br.ufsc.bridge.pec.model.ciap.Ciap;
import br.ufsc.bridge.pec.model.ciap.q4.QCiap;
import br.ufsc.bridge.pec.model.cid10.Cid10;
import br.ufsc.bridge.pec.model.cid10.q4.QCid10;

import com.querydsl.core.Tuple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

@Repository
public class ProblemaCondicaoTransportLoader {
    private final DAO dao;
    /**
     * Named aliases: the problem query reads its codes through the first pair and the assessment
     * query through the second, so each tuple must be read with the alias it was selected with.
     */
    private final QCiap ciapProblema = new QCiap("ciapProblema");
    private final QCid10 cid10Problema = new QCid10("cid10Problema");
    private final QCiap ciapEvolucaoAvaliacao = new QCiap("ciapEvolucaoAvaliacao");
    private final QCid10 cid10EvolucaoAvaliacao = new QCid10("cid10EvolucaoAvaliacao");

    /**
     * Returns the unlinked assessed conditions first, then one transport per evolution row that
     * matches both an id in problemasEvolucoesIds and prontuarioId. Ids that belong to another
     * record yield nothing. The list built by the helper is extended in place and returned.
     */
    public List<ProblemaCondicaoTransport> getProblemasCondicoesTransport(Long prontuarioId, Long atendProfId, List<Long> problemasEvolucoesIds) {
        // Runs before the evolution query, so these entries come ahead of the evolution entries in
        // the result.
        List<ProblemaCondicaoTransport> problemasCondicoes = getProblemasCondicoesAvaliadasNaoIncluidasLPC(atendProfId);

        // buscando as evoluções de problema informadas, restritas ao prontuário
        List<Tuple> problemas = dao.queryFactory().query().select(QProblema.problema.uuid, QProblema.problema.coUnicoProblema,
                ciapProblema.codigoCiap, cid10Problema.codigoCid10, QProblemaEvolucao.problemaEvolucao.codigoUnicoEvolucao,
                QProblemaEvolucao.problemaEvolucao.codigoSequencialEvolucao, QProblemaEvolucao.problemaEvolucao.situacaoProblemaId,
                QProblemaEvolucao.problemaEvolucao.dataInicio, QProblemaEvolucao.problemaEvolucao.dataFim,
                QProblemaEvolucao.problemaEvolucao.possuiCiap, QProblemaEvolucao.problemaEvolucao.possuiCid)
                .from(QProblemaEvolucao.problemaEvolucao)
                .innerJoin(QProblema.problema)
                .on(QProblemaEvolucao.problemaEvolucao.coUnicoProblema.eq(QProblema.problema.coUnicoProblema))
                .leftJoin(ciapProblema).on(QProblema.problema.ciap().id.eq(ciapProblema.id))
                .leftJoin(cid10Problema).on(QProblema.problema.cid10().id.eq(cid10Problema.id))
                .where(QProblemaEvolucao.problemaEvolucao.id.in(problemasEvolucoesIds).and(QProblema.problema.prontuario().id.eq(prontuarioId)))
                .fetch();


        // Aqui será criado um Map para grupar os problemas que já foram avaliados e já tem algum vínculo com alguma lpc
        Map<Long, ProblemaAvaliadoIncluidoLpcDto> problemasAvaliadosIncluidosLPCByCoUnicoProblema = getProblemasAvaliadosIncluidosLPC(problemas, atendProfId);

        for (Tuple problemaListaDeProblemas : problemas) {
            if(problemaListaDeProblemas != null) {
                ProblemaCondicaoTransport problemaCondicaoTransport = new ProblemaCondicaoTransport();
                problemaCondicaoTransport.setUuidProblema(problemaListaDeProblemas.get(QProblema.problema.uuid));
                problemaCondicaoTransport.setUuidEvolucaoProblema(problemaListaDeProblemas.get(QProblemaEvolucao.problemaEvolucao.codigoUnicoEvolucao));
                problemaCondicaoTransport.setCoSequencialEvolucao(problemaListaDeProblemas.get(QProblemaEvolucao.problemaEvolucao.codigoSequencialEvolucao));
                // A problem counts as assessed when this attendance holds an assessment row with
                // its coUnicoProblema. The map never holds a null key, so a null key here always
                // takes the else branch.
                Long coUnicoProblema = problemaListaDeProblemas.get(QProblema.problema.coUnicoProblema);
                boolean isAvaliado = problemasAvaliadosIncluidosLPCByCoUnicoProblema.containsKey(coUnicoProblema);
                // Assessed: the codes are taken from the assessment as they are, even when null,
                // and possuiCiap and possuiCid are not consulted. For example, an entry with CIAP
                // set and CID-10 null gives a transport with only CIAP.
                if(isAvaliado){
                    ProblemaAvaliadoIncluidoLpcDto problemaAvaliadoIncluidoLpcDto = problemasAvaliadosIncluidosLPCByCoUnicoProblema.get(coUnicoProblema);
                    problemaCondicaoTransport.setCiap(problemaAvaliadoIncluidoLpcDto.getCiap());
                    problemaCondicaoTransport.setCid10(problemaAvaliadoIncluidoLpcDto.getCid10());
                    problemaCondicaoTransport.setIsAvaliado(true);
                }else{
                    // Not assessed in this attendance: each code is copied only when its flag is
                    // TRUE and the joined code exists, and a null flag counts as false. For
                    // example, possuiCiap null with a CIAP code present leaves CIAP unset, while
                    // possuiCid true with a CID present copies the CID.
                    String ciap = problemaListaDeProblemas.get(ciapProblema.codigoCiap);
                    Boolean possuiCiap = problemaListaDeProblemas.get(QProblemaEvolucao.problemaEvolucao.possuiCiap);
                    if (Boolean.TRUE.equals(possuiCiap) && ciap != null) {
                        problemaCondicaoTransport.setCiap(ciap);
                    }
                    String cid = problemaListaDeProblemas.get(cid10Problema.codigoCid10);
                    Boolean possuiCid = problemaListaDeProblemas.get(QProblemaEvolucao.problemaEvolucao.possuiCid);
                    if (Boolean.TRUE.equals(possuiCid) && cid != null) {
                        problemaCondicaoTransport.setCid10(cid);
                    }
                    problemaCondicaoTransport.setIsAvaliado(false);
                }
                // The situation is read as Integer and widened to Long. A null situation leaves
                // the field unset.
                Integer situacaoProblemaId = problemaListaDeProblemas.get(QProblemaEvolucao.problemaEvolucao.situacaoProblemaId);
                if(situacaoProblemaId!=null) {
                    problemaCondicaoTransport.setSituacao(Long.valueOf(situacaoProblemaId));
                }
                // Both dates go through DateUtils.asDate unconditionally, so null handling is left
                // to that utility.
                problemaCondicaoTransport.setDataInicioProblema(DateUtils.asDate(problemaListaDeProblemas.get(QProblemaEvolucao.problemaEvolucao.dataInicio)));
                problemaCondicaoTransport.setDataFimProblema(DateUtils.asDate(problemaListaDeProblemas.get(QProblemaEvolucao.problemaEvolucao.dataFim)));
                problemasCondicoes.add(problemaCondicaoTransport);
            }
        }
        return problemasCondicoes;
    }

    /**
     * Maps each problem key from the fetched evolutions to the CIAP and CID-10 codes that this
     * attendance's assessment recorded for it. The left joins keep assessment rows that lack a
     * CIAP or a CID-10, which gives null codes in the DTO.
     */
    private Map<Long, ProblemaAvaliadoIncluidoLpcDto> getProblemasAvaliadosIncluidosLPC(List<Tuple> problemas, Long atendProfId) {
        // Null keys are dropped so the IN filter receives only real problem keys. Repeated keys
        // are kept, which does not change which rows match.
        List<Long> coUnicoProblemas = problemas.stream()
                .map(tuple -> tuple.get(QProblema.problema.coUnicoProblema))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        List<Tuple> evolucoesAvaliacao = dao.queryFactory().query()
                .select(QEvolucaoAvaliacaoCiapCid.evolucaoAvaliacaoCiapCid.coUnicoProblema
                        , ciapEvolucaoAvaliacao.codigoCiap, cid10EvolucaoAvaliacao.codigoCid10)
                .from(QEvolucaoAvaliacaoCiapCid.evolucaoAvaliacaoCiapCid)
                .leftJoin(ciapEvolucaoAvaliacao)
                .on(QEvolucaoAvaliacaoCiapCid.evolucaoAvaliacaoCiapCid.ciap().id.eq(ciapEvolucaoAvaliacao.id))
                .leftJoin(cid10EvolucaoAvaliacao)
                .on(QEvolucaoAvaliacaoCiapCid.evolucaoAvaliacaoCiapCid.cid10().id.eq(cid10EvolucaoAvaliacao.id))
                .where(QEvolucaoAvaliacaoCiapCid.evolucaoAvaliacaoCiapCid.atendimentoProfissional().id.eq(atendProfId))
                .where(QEvolucaoAvaliacaoCiapCid.evolucaoAvaliacaoCiapCid.coUnicoProblema.in(coUnicoProblemas))
                .fetch();

        // When several assessment rows share a problem key, put keeps the last one fetched. The
        // query sets no order, so which row wins is not fixed.
        Map<Long, ProblemaAvaliadoIncluidoLpcDto> problemasAvaliadosIncluidosLpcByCoUnicoProblema = new HashMap<>();

        for(Tuple evolucaoAvaliacao: evolucoesAvaliacao){
            Long coUnicoProblema = evolucaoAvaliacao.get(QEvolucaoAvaliacaoCiapCid.evolucaoAvaliacaoCiapCid.coUnicoProblema);
            if(coUnicoProblema != null) {
                String ciap = evolucaoAvaliacao.get(ciapEvolucaoAvaliacao.codigoCiap);
                String cid10 = evolucaoAvaliacao.get(cid10EvolucaoAvaliacao.codigoCid10);
                ProblemaAvaliadoIncluidoLpcDto problemaAvaliadoIncluidoLpcDto = new ProblemaAvaliadoIncluidoLpcDto(ciap, cid10);
                problemasAvaliadosIncluidosLpcByCoUnicoProblema.put(coUnicoProblema, problemaAvaliadoIncluidoLpcDto);
            }
        }
        return problemasAvaliadosIncluidosLpcByCoUnicoProblema;
    }

    /**
     * Returns the attendance's assessed conditions that have no coUnicoProblema, that is,
     * conditions not linked to a problem-list entry. Linked ones are covered by
     * getProblemasAvaliadosIncluidosLPC. Returns an empty list when no assessment exists or when
     * it has no CIAP/CID entries.
     */
    private List<ProblemaCondicaoTransport> getProblemasCondicoesAvaliadasNaoIncluidasLPC(Long atendProfId) {

        // The assessment is looked up by primary key using the attendance id itself.
        EvolucaoAvaliacao avaliacao =  dao.find(EvolucaoAvaliacao.class, atendProfId);
        List<ProblemaCondicaoTransport> problemasCondicoes = new ArrayList<>();
        // adicionar lista de ciapCids da avaliacao
        if (avaliacao != null && avaliacao.getCiapsCids() != null) {
            for (EvolucaoAvaliacaoCiapCid atCiapCid : avaliacao.getCiapsCids()) {
                if(atCiapCid.getCoUnicoProblema() == null) {
                    // These transports carry only the codes and isAvaliado true. No problem uuid,
                    // evolution, situation or dates are set.
                    ProblemaCondicaoTransport transport = new ProblemaCondicaoTransport();
                    Ciap ciap = atCiapCid.getCiap();
                    Cid10 cid10 = atCiapCid.getCid10();
                    if (ciap != null) {
                        transport.setCiap(ciap.getCodigoCiap());
                    }
                    if (cid10 != null) {
                        transport.setCid10(cid10.getCodigoCid10());
                    }
                    transport.setIsAvaliado(true);
                    problemasCondicoes.add(transport);
                }
            }
        }

        return problemasCondicoes;
    }

    /**
     * Constructor injection of the DAO used by every lookup in this class.
     */
    public ProblemaCondicaoTransportLoader(final DAO inDao) {
        dao = inDao;
    }

}
