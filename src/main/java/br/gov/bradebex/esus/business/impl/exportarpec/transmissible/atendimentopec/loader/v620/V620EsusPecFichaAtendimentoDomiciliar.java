/*
 * Builds the export transport for one home-care visit, plus the device details recorded for that
 * visit. getAtendimentoDomiciliar first loads the home-care entity tied to the professional care
 * record. It then fills a master transport with the header, the care record's uuid and the PEC
 * origin. Last, it wraps a single child built by generateChild from citizen data, the care record,
 * two database queries and the injected problem loader. getAdInfoAndroid reuses the same entity
 * lookup to copy device fields, and no state is kept between calls beyond the two injected
 * collaborators.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v620;

import br.gov.braretro.common.utils.date.EsusDataUtil;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.ProblemaCondicaoTransportLoader;
import br.gov.bradebex.esus.cds.common.api.enums.common.CdsTurnoDbEnum;
import br.gov.bradebex.esus.cds.transport.dto.common.ProblemaCondicaoTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.VariasLotacoesHeaderTransport;
import br.gov.bradebex.esus.cds.v842.transport.dto.atendimentodomiciliar.V842FichaAtendimentoDomiciliarChildTransport;
import br.gov.bradebex.esus.cds.v842.transport.dto.atendimentodomiciliar.V842FichaAtendimentoDomiciliarMasterTransport;
import br.gov.bradebex.esus.cds.vcurrent.transport.dto.pec.AtendimentoDomiciliarAndroidInfoTransport;
import br.gov.bradebex.esus.helper.SexoByIdentidadeGeneroHelper;
import br.gov.bradebex.esus.model.atencaodomiciliar.AtendimentoProfissionalAtencaoDomiciliar;
import br.gov.bradebex.esus.model.atencaodomiciliar.q4.QAtencaoDomiciliarQuestao;
import br.gov.bradebex.esus.model.atencaodomiciliar.q4.QAtencaoDomiciliarResposta;
import br.gov.bradebex.esus.model.atencaodomiciliar.q4.QAtendimentoProfissionalAtencaoDomiciliar;
import br.gov.bradebex.esus.model.res.AtendimentoProcedimento;
import br.gov.bradebex.esus.model.res.AtendimentoProfissional;
import br.gov.bradebex.esus.model.res.ProblemaEvolucao;
import br.gov.bradebex.esus.model.res.enums.AtencaoDomiciliarModalidadeDbEnum;
import br.gov.bradebex.esus.model.res.enums.TipoAtendimentoDbEnum;
import br.ufsc.bridge.pec.data.DAO;
import br.ufsc.bridge.pec.model.cidadao.Cidadao;
import br.ufsc.bridge.pec.model.enums.CdsOrigemEnum;

import com.querydsl.jpa.impl.JPAQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Lombok builds a constructor over both final fields, so Spring supplies the DAO and the loader
 * through it.
 */
@Component
@AllArgsConstructor
public class V620EsusPecFichaAtendimentoDomiciliar {

    /**
     * Supplies the Querydsl query factory used by the entity lookup and by the
     * evaluated-conditions query.
     */
    private final DAO dao;
    private final ProblemaCondicaoTransportLoader problemaCondicaoTransportLoader;

    /**
     * The returned master always carries a list with exactly one child, built from the given
     * citizen and care record.
     */
    public V842FichaAtendimentoDomiciliarMasterTransport getAtendimentoDomiciliar(final AtendimentoProfissional atendimentoProfissional, final Cidadao cidadao,
                                                                            VariasLotacoesHeaderTransport variasLotacoesHeaderTransport) {
        // Loaded before the transport is built because generateChild reads its modality,
        // questions, id and destination.
        final AtendimentoProfissionalAtencaoDomiciliar adEntity = getAtendimentoAdByAtendProfId(atendimentoProfissional.getId());

        V842FichaAtendimentoDomiciliarMasterTransport transport = new V842FichaAtendimentoDomiciliarMasterTransport();
        transport.setHeaderTransport(variasLotacoesHeaderTransport);
        transport.setUuidFicha(atendimentoProfissional.getUuid());
        transport.setTpCdsOrigem(CdsOrigemEnum.PEC.getId());

        List<V842FichaAtendimentoDomiciliarChildTransport> childList = new ArrayList<>();
        // The same care record feeds both the master's uuid and the child's fields, so the child
        // is always about the visit the master identifies.
        V842FichaAtendimentoDomiciliarChildTransport child = generateChild(cidadao, atendimentoProfissional, adEntity);
        childList.add(child);
        transport.setAtendimentosDomiciliares(childList);

        return transport;
    }

    private V842FichaAtendimentoDomiciliarChildTransport generateChild(Cidadao cidadao, AtendimentoProfissional atendimentoProfissional,
                                                               AtendimentoProfissionalAtencaoDomiciliar atendimentoProfissionalAtencaoDomiciliar) {
        V842FichaAtendimentoDomiciliarChildTransport child = new V842FichaAtendimentoDomiciliarChildTransport();
        child.setCnsCidadao(cidadao.getCns());
        child.setCpfCidadao(cidadao.getCpf());
        child.setDataNascimento(EsusDataUtil.getMiddayDate(cidadao.getDataNascimento()));
        // The sex code depends on both the recorded sex and the gender identity, so changing
        // either field can change the exported value.
        child.setSexo(SexoByIdentidadeGeneroHelper.getSexoId(cidadao.getSexo(), cidadao.getIdentidadeGeneroDbEnum()));
        child.setLocalAtendimento(atendimentoProfissional.getAtendimento().getLocalAtendimento().getId());

        // The shift comes from the visit start time; when no shift matches, turno stays unset
        // instead of failing.
        CdsTurnoDbEnum turno = CdsTurnoDbEnum.getTurnoByHora(atendimentoProfissional.getDataHorarioInicio());
        if (turno != null) {
            child.setTurno(turno.getId());
        }

        if (atendimentoProfissional.getTipoAtendimento() != null) {
            // The id is passed through the enum lookup, so the child receives the enum's id rather
            // than the raw entity value.
            TipoAtendimentoDbEnum tipoAtendimentoDbEnum = TipoAtendimentoDbEnum.getEnumById(atendimentoProfissional.getTipoAtendimento().getId());
            child.setTipoAtendimento(tipoAtendimentoDbEnum.getId());
        }

        if (atendimentoProfissionalAtencaoDomiciliar.getModalidade() != null) {
            AtencaoDomiciliarModalidadeDbEnum modalidadeEnum = AtencaoDomiciliarModalidadeDbEnum.getEnumById(atendimentoProfissionalAtencaoDomiciliar.getModalidade().getId());
            //Se for pós óbito não é para enviar a modalidade
            if (modalidadeEnum == AtencaoDomiciliarModalidadeDbEnum.POS_OBITO) {
                // Set explicitly to null so that post-death visits export no modality; every other
                // modality exports its id unchanged.
                child.setAtencaoDomiciliarModalidade(null);
            } else {
                child.setAtencaoDomiciliarModalidade(atendimentoProfissionalAtencaoDomiciliar.getModalidade().getId());
            }
        }

        // The questions list only gates the call; the conditions themselves come from a fresh
        // query keyed by the home-care entity id.
        if (atendimentoProfissionalAtencaoDomiciliar.getQuestoesAD() != null) {
            child.setCondicoesAvaliadas(getSituacoesPresentes(atendimentoProfissionalAtencaoDomiciliar.getId()));
        }

        if (atendimentoProfissional.getProcedimentos() != null) {
            mountProcedimentos(child, atendimentoProfissional.getProcedimentos());
        }

        if (atendimentoProfissionalAtencaoDomiciliar.getDestino() != null) {
            child.setCondutaDesfecho(atendimentoProfissionalAtencaoDomiciliar.getDestino().getId());
        }

        // Evolution ids go to the loader with the record id and the care id; an empty result
        // leaves problemasCondicoes unset instead of an empty list.
        List<Long> problemasEvolucoesIds = atendimentoProfissional.getProblemaEvolucoes().stream().map(ProblemaEvolucao::getId).collect(Collectors.toList());
        List<ProblemaCondicaoTransport> problemasCondicoes = problemaCondicaoTransportLoader.getProblemasCondicoesTransport(
                atendimentoProfissional.getAtendimento().getProntuarioId(), atendimentoProfissional.getId(), problemasEvolucoesIds);
        if (!problemasCondicoes.isEmpty()) {
            child.setProblemasCondicoes(problemasCondicoes);
        }

        return child;
    }

    /**
     * The subquery groups the questions matching this visit's answers by unique question code and
     * keeps the highest id in each group. The outer query returns situacaoPresente only for those
     * questions whose status is 1. For example, if an answered code appears on questions 3 and 7,
     * only question 7 is checked, and it counts only when its status is 1.
     */
    private List<Long> getSituacoesPresentes(Long idAtendProfAd) {
        // A distinct alias keeps the subquery's question path apart from the outer query's default
        // alias; reusing the default would merge the two scopes.
        QAtencaoDomiciliarQuestao subQuestao = new QAtencaoDomiciliarQuestao("subQuestao");

        // Both from sources are joined through the where clause on coUnicoAdQuestao, so only codes
        // with an answer for this visit appear.
        JPAQuery<Long> idQuestaoMaxSubQuery = dao.queryFactory()
                .select(subQuestao.id.max())
                .from(subQuestao, QAtencaoDomiciliarResposta.atencaoDomiciliarResposta)
                .where(subQuestao.coUnicoAdQuestao.eq(QAtencaoDomiciliarResposta.atencaoDomiciliarResposta.coUnicoAdQuestao))
                .where(QAtencaoDomiciliarResposta.atencaoDomiciliarResposta.atendimentoProfissionalAD().id.eq(idAtendProfAd))
                .groupBy(subQuestao.coUnicoAdQuestao);

        return dao.queryFactory().select(QAtencaoDomiciliarQuestao.atencaoDomiciliarQuestao.situacaoPresente)
                .from(QAtencaoDomiciliarQuestao.atencaoDomiciliarQuestao)
                .where(QAtencaoDomiciliarQuestao.atencaoDomiciliarQuestao.id.in(idQuestaoMaxSubQuery))
                .where(QAtencaoDomiciliarQuestao.atencaoDomiciliarQuestao.status.eq(1L)).fetch();
    }

    /**
     * Codes keep the order of the procedures list, and duplicates are kept; an empty input yields
     * an empty list, not null.
     */
    private void mountProcedimentos(V842FichaAtendimentoDomiciliarChildTransport aba, List<AtendimentoProcedimento> atendimentoProcedimentos) {
        List<String> procedimentos = new ArrayList<>();
        for (final AtendimentoProcedimento atendimentoProcedimento : atendimentoProcedimentos) {
            procedimentos.add(atendimentoProcedimento.getProcedimento().getCodigoMS());
        }
        aba.setProcedimentos(procedimentos);
    }

    /**
     * Querydsl fetchOne returns null when no row matches and throws when more than one row matches
     * the care record id.
     */
    private AtendimentoProfissionalAtencaoDomiciliar getAtendimentoAdByAtendProfId(Long atendimentoProfissionalId) {
        return dao.queryFactory()
                .select(QAtendimentoProfissionalAtencaoDomiciliar.atendimentoProfissionalAtencaoDomiciliar)
                .from(QAtendimentoProfissionalAtencaoDomiciliar.atendimentoProfissionalAtencaoDomiciliar)
                .where(QAtendimentoProfissionalAtencaoDomiciliar.atendimentoProfissionalAtencaoDomiciliar.atendimentoProfissional().id.eq(atendimentoProfissionalId))
                .fetchOne();
    }

    /**
     * Uses the same lookup as the transport builder, so both describe the same home-care entity
     * for a given care record.
     */
    public AtendimentoDomiciliarAndroidInfoTransport getAdInfoAndroid(AtendimentoProfissional atendimentoProfissionalJPA) {
        final AtendimentoProfissionalAtencaoDomiciliar adEntity = getAtendimentoAdByAtendProfId(atendimentoProfissionalJPA.getId());

        AtendimentoDomiciliarAndroidInfoTransport adAndroid = new AtendimentoDomiciliarAndroidInfoTransport();
        adAndroid.setFabricanteDispositivo(adEntity.getFabricanteDispositivo());
        adAndroid.setModeloDispositivo(adEntity.getModeloDispositivo());
        adAndroid.setNumeroSerialAplicativo(adEntity.getNumeroSerialAplicativo());

        return adAndroid;
    }
}
