/*
 * Builds the export record for one professional attendance: header, citizen data and the fichas
 * that fit the kind of attendance, then serializes it as Thrift binary. getTransport loads the
 * AtendimentoProfissional, its Atendimento and its Prontuario, and runs several existence queries.
 * It then picks exactly one branch by the tipo de atendimento profissional id, and that branch
 * hands the work to the injected ficha builders, each fed a single or multi lotação header.
 * Branches also fill a set of RNDS record types, which goes to the RNDS service before the
 * optional consumo alimentar ficha is added. The two V550 builders are created in init, so
 * conversions only work after the container has run it.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v710;

import br.gov.braretro.common.utils.ThriftSerialize;
import br.gov.braretro.common.utils.date.EsusDataUtil;
import br.gov.bradebex.esus.CidadaoService;
import br.gov.bradebex.esus.atendimento.prenatal.TipoPreNatal;
import br.gov.bradebex.esus.atendimento.puericultura.PuericulturaGestacaoCiapCidEnum;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v300.V300EsusPecFichaVacinacao;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v500.V500EsusPecFichaConsumoAlimentar;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v550.V550EsusPecFichaAvaliacaoElegibilidade;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v550.V550EsusPecFichaComplementarZikaMicrocefalia;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v620.V620EsusPecFichaAtendimentoDomiciliar;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v631.V631EsusPecFichaAtendimentoIndividual;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v631.V631EsusPecFichaProcedimento;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.common.LotacaoHeaderTransportServiceImpl;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.common.RndsTransportService;
import br.gov.bradebex.esus.cds.transport.dto.common.UnicaLotacaoHeaderTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.VariasLotacoesHeaderTransport;
import br.gov.bradebex.esus.cds.transport.generated.thrift.pec.EsusPecAtendimentoThrift;
import br.gov.bradebex.esus.cds.v721.common.api.generated.converter.V721EsusPecAtendimentoTransport2Thrift;
import br.gov.bradebex.esus.cds.v721.transport.dto.pec.V721EsusPecAtendimentoTransport;
import br.gov.bradebex.esus.enums.TipoAtendimentoProfissionalEnum;
import br.gov.bradebex.esus.helper.SexoByIdentidadeGeneroHelper;
import br.gov.bradebex.esus.model.res.Atendimento;
import br.gov.bradebex.esus.model.res.AtendimentoProfissional;
import br.gov.bradebex.esus.model.res.Prontuario;
import br.gov.bradebex.esus.model.res.exame.q4.QExameRequisitado;
import br.gov.bradebex.esus.model.res.q4.QAtendimentoProfissional;
import br.gov.bradebex.esus.model.res.q4.QEvolucaoAvaliacaoCiapCid;
import br.gov.bradebex.esus.model.res.q4.QProblema;
import br.gov.bradebex.esus.model.res.q4.QProblemaEvolucao;
import br.gov.bradebex.esus.pec.business.impl.user.services.CboServiceImpl;
import br.ufsc.bridge.pec.data.DAO;
import br.ufsc.bridge.pec.model.ciap.q4.QCiap;
import br.ufsc.bridge.pec.model.cidadao.Cidadao;
import br.ufsc.bridge.pec.model.enums.SituacaoProblemaEnum;
import br.ufsc.bridge.pec.model.enums.TipoRegistroRndsEnum;
import br.ufsc.bridge.pec.model.lotacao.Lotacao;
import br.ufsc.bridge.pec.model.querydsl.QueryDslUtils;
import br.ufsc.bridge.pec.model.vacinacao.q4.QVacinacao;

import com.google.common.collect.Sets;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.jpa.impl.JPAQuery;
import com.obdelix.seriet10.common.business.exceptions.T10Exception;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Spring creates this bean through the single constructor, so every final collaborator is
 * injected; the two V550 builders are not and are filled in by init.
 */
@Component
public class V710EsusPecAtendimentoEntity2ThriftConvertibleImpl {


    private static final Logger log = LoggerFactory
            .getLogger(V710EsusPecAtendimentoEntity2ThriftConvertibleImpl.class);

    /**
     * cbo2002 of the attendance's lotação is looked up in this set of four codes; a hit, or a
     * médico/odonto CBO, on an escuta inicial turns it into an odontológico ficha instead of the
     * individual one.
     */
    private final Set<String> CBOS_TECNICOS_ODONTO = Sets.newHashSet("322405", "322415", "322425", "322430");

    /**
     * Holds the tipo ids that select the procedimentos-only branch; contains compares with
     * Long.equals, so a boxed id from the entity matches by value.
     */
    private final List<Long> TIPO_ATEND_PROF_CARACTERIZA_ATENDIMENTO_PROCEDIMENTOS = Arrays
            .asList(TipoAtendimentoProfissionalEnum.ATENDIMENTO_PROCEDIMENTO.getId(),
                    TipoAtendimentoProfissionalEnum.OBSERVACAO.getId());

    private final DAO dao;

    private final LotacaoHeaderTransportServiceImpl lotacaoHeaderTransportService;

    private final CidadaoService cidadaoService;

    private final CboServiceImpl cboService;

    private final RndsTransportService rndsTransportService;

    private final V631EsusPecFichaAtendimentoIndividual atendIndividual;

    private final V710EsusPecFichaAtendimentoOdonto atendOdonto;

    private final V620EsusPecFichaAtendimentoDomiciliar atendDomiciliar;

    private final V631EsusPecFichaProcedimento atendProced;

    private final V300EsusPecFichaVacinacao atendVacinacao;

    private final V500EsusPecFichaConsumoAlimentar atendConsumoAlimentar;

    /**
     * Not final and not injected: built in init from dao, and null until init has run.
     */
    private V550EsusPecFichaAvaliacaoElegibilidade avaliacaoElegibilidade;

    private V550EsusPecFichaComplementarZikaMicrocefalia zikaMicrocefalia;


    /**
     * Runs after constructor injection, so dao is already set when the two builders receive it.
     */
    @PostConstruct
    protected void init() {
        this.avaliacaoElegibilidade = new V550EsusPecFichaAvaliacaoElegibilidade(dao);
        this.zikaMicrocefalia = new V550EsusPecFichaComplementarZikaMicrocefalia(dao);
    }

    /**
     * Chains getTransport, conversion to the Thrift struct, validation and binary serialization,
     * so any exception from loading or building a ficha reaches the caller and no bytes are
     * returned.
     */
    public byte[] getThrift(Long idDado) throws Exception {

        V721EsusPecAtendimentoTransport transport = getTransport(idDado);

        // thrift
        EsusPecAtendimentoThrift thrift = new V721EsusPecAtendimentoTransport2Thrift().convert(transport);
        // Runs the generated Thrift checks, so a struct missing required fields fails here instead
        // of being serialized.
        thrift.validate();

        return ThriftSerialize.serializeBinaryProtocol(thrift);

    }

    /**
     * Every later step depends on these three loads: the atendimento is found through the
     * professional attendance's link and the prontuário through the atendimento's link, so each
     * lookup needs the one before it to have yielded an entity.
     */
    public V721EsusPecAtendimentoTransport getTransport(Long idDado) throws Exception {

        AtendimentoProfissional atendimentoProfissionalJPA = dao.find(AtendimentoProfissional.class, idDado);
        Atendimento atendimentoJPA = dao.find(Atendimento.class, atendimentoProfissionalJPA.getAtendimento().getId());
        Prontuario prontuarioJPA = dao.find(Prontuario.class, atendimentoJPA.getProntuario().getId());

        // May be null: getCidadao logs and returns null for an unknown id. Only the domiciliar and
        // elegibilidade branches reject that; the header builder skips citizen fields when it is
        // null.
        Cidadao cidadaoJPA = getCidadao(prontuarioJPA.getCidadaoId());

        // verifica se atendimento possui pedido de exame especifico com resultado
        final JPAQuery<?> exameRequisitadoQuery = dao.queryFactory()
                .from(QExameRequisitado.exameRequisitado)
                .where(QExameRequisitado.exameRequisitado.atendimentoProfissionalResultado()
                        .id.eq(idDado)
                        .and(QExameRequisitado.exameRequisitado.procedimentoExameDetalheEspecifico().isNotNull()));
        // True when at least one requested exam has this attendance as its result attendance and
        // has a specific exam detail.
        boolean temExameEspecifico = QueryDslUtils.wrap(exameRequisitadoQuery).exists();

        // verifica se atendimento possui codigo de microcefalia
        final JPAQuery<?> queryMicrocefalia = dao.queryFactory()
                .from(QEvolucaoAvaliacaoCiapCid.evolucaoAvaliacaoCiapCid)
                .where(QEvolucaoAvaliacaoCiapCid.evolucaoAvaliacaoCiapCid
                        .atendimentoProfissional().id.eq(idDado)
                        .and(QEvolucaoAvaliacaoCiapCid.evolucaoAvaliacaoCiapCid.cid10().id
                                .eq(PuericulturaGestacaoCiapCidEnum.CID10_MICROCEFALIA)));
        // True when an evaluation CIAP/CID row of this attendance uses the microcephaly CID10 id;
        // this is combined with the exam check below.
        boolean temCidMicrocefalia = QueryDslUtils.wrap(queryMicrocefalia).exists();

        V721EsusPecAtendimentoTransport transport = getESUSPECAtendimentoTransport(atendimentoProfissionalJPA,
                cidadaoJPA);

        final Long tipoAtendProfId = atendimentoProfissionalJPA.getTipoAtendimentoProfissional().getId();
        // Compared by Long.equals, so boxed ids match by value; both flags are false for any other
        // tipo.
        final Boolean isObservacao = tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.OBSERVACAO.getId());
        final Boolean isEscutaInicial = tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.ESCUTA_INICIAL.getId());

        // Both checks query by the professional attendance id, not the Atendimento id, despite the
        // parameter names inside the helpers.
        Boolean isVacinaRegistrada = checkVacinaRegistrada(atendimentoProfissionalJPA.getId());
        Boolean isConsumoAlimentarRegistrado = checkFichaConsumoAlimentarRegistrado(atendimentoProfissionalJPA.getId());

        Lotacao lotacao = atendimentoProfissionalJPA.getLotacao();
        String cbo2002 = lotacao.getCbo().getCbo2002();
        // Both CBO checks use the lotação's cbo2002 string; the superior-level flag only matters
        // for escuta inicial in gerarFichasAtendimentoIndividual.
        Boolean isMedicoOdonto = cboService.verificarCboMedicoOdontologico(cbo2002);
        Boolean isCboEnsinoSuperior = cboService.verificarCboEnsinoSuperior(cbo2002);
        // escuta inicial de CBO medico ou tecnico de odonto gera ficha de odonto ao invés de ficha individual
        Boolean isEscutaInicialOdonto =
                (isMedicoOdonto || CBOS_TECNICOS_ODONTO.contains(cbo2002)) && isEscutaInicial;

        // verifica se o atendimento tem exame especifico e CID de microcefalia
        final Boolean isMicrocefalia = temExameEspecifico && temCidMicrocefalia;

        // Filled by whichever branch runs and sent once at the RNDS update; it can stay empty,
        // e.g. the domiciliar and elegibilidade branches add nothing.
        Set<TipoRegistroRndsEnum> tipoRegistroRndsSet = new HashSet<>();
        // Branch order matters: this test comes first, so an escuta inicial by an odonto CBO never
        // reaches the individual branch. Example: tipo ESCUTA_INICIAL with cbo2002 in
        // CBOS_TECNICOS_ODONTO gives isEscutaInicialOdonto true, an odontológico ficha built with
        // that flag, and no individual ficha.
        if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.ATENDIMENTO_ODONTOLOGICO.getId())
                || isEscutaInicialOdonto) {
            VariasLotacoesHeaderTransport variasLotacoesHeaderTransport = lotacaoHeaderTransportService.getVariasLotacoesHeaderTransport(atendimentoProfissionalJPA);

            transport.setFichaAtendimentoOdontologico(atendOdonto.getAtendimentoOdontologico(atendimentoProfissionalJPA,
                    cidadaoJPA, isEscutaInicialOdonto, variasLotacoesHeaderTransport));
            // Only PRESCRICAO_MEDICAMENTO is queued here; ATENDIMENTO_INDIVIDUAL is queued only by
            // the individual branch.
            tipoRegistroRndsSet.add(TipoRegistroRndsEnum.PRESCRICAO_MEDICAMENTO);

            if (isVacinaRegistrada) {
                UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = lotacaoHeaderTransportService.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
                transport.setFichaVacinacao(atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA,
                        cidadaoJPA,
                        unicaLotacaoHeaderTransport));
                tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
            }
        } else if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.ATENDIMENTO_DOMICILIAR.getId())) {
            // Throws before any ficha is built, so a domiciliar attendance without a loaded
            // citizen yields no transport at all.
            checkCidadaoFichaAd(atendimentoProfissionalJPA, cidadaoJPA);

            VariasLotacoesHeaderTransport variasLotacoesHeaderTransport = lotacaoHeaderTransportService.getVariasLotacoesHeaderTransport(atendimentoProfissionalJPA);
            transport.setFichaAtendimentoDomiciliar(
                    atendDomiciliar.getAtendimentoDomiciliar(atendimentoProfissionalJPA, cidadaoJPA,
                            variasLotacoesHeaderTransport));

            // The domiciliar builder supplies the extra AD info for both this branch and the
            // elegibilidade branch below.
            transport.setAdAndroid(atendDomiciliar.getAdInfoAndroid(atendimentoProfissionalJPA));

        } else if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.AVALIACAO_ELEGIBILIDADE.getId())) {
            checkCidadaoFichaAd(atendimentoProfissionalJPA, cidadaoJPA);

            VariasLotacoesHeaderTransport variasLotacoesHeaderTransport = lotacaoHeaderTransportService.getVariasLotacoesHeaderTransport(atendimentoProfissionalJPA);
            // Uses the builder created in init, so this branch depends on init having run.
            transport.setFichaAvaliacaoElegibilidade(avaliacaoElegibilidade.getFichaAvaliacao(atendimentoProfissionalJPA,
                    cidadaoJPA, variasLotacoesHeaderTransport));

            transport.setAdAndroid(atendDomiciliar.getAdInfoAndroid(atendimentoProfissionalJPA));

        } else if (TIPO_ATEND_PROF_CARACTERIZA_ATENDIMENTO_PROCEDIMENTOS.contains(tipoAtendProfId)) {
            UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = lotacaoHeaderTransportService.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
            // Unlike the individual branch, no precomputed procedimento code list is passed, and
            // the last flag is always true.
            transport.setFichaProcedimentos(atendProced.getProcedimentos(atendimentoProfissionalJPA,
                    cidadaoJPA,
                    unicaLotacaoHeaderTransport,
                    true));

            if (isVacinaRegistrada) {
                UnicaLotacaoHeaderTransport vacinaLotacaoHeaderTransport = lotacaoHeaderTransportService.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
                transport.setFichaVacinacao(atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA,
                        cidadaoJPA,
                        vacinaLotacaoHeaderTransport));
                tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
            }
        } else if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.VACINACAO.getId())
                && atendimentoProfissionalJPA.getStRegistroHistorico() // Apenas atend Prof importado
        ) {
            // A historical vacinação attendance with no vacinação rows leaves the transport with
            // only header and citizen data.
            if (isVacinaRegistrada) {
                UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = lotacaoHeaderTransportService.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
                transport.setFichaVacinacao(atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA,
                        cidadaoJPA,
                        unicaLotacaoHeaderTransport));
                tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
            }
        } else {
            // Any tipo not matched above, including escuta inicial by a CBO outside the odonto
            // set, ends up here.
            gerarFichasAtendimentoIndividual(atendimentoProfissionalJPA, prontuarioJPA, cidadaoJPA, transport,
                    tipoRegistroRndsSet, isEscutaInicial, isCboEnsinoSuperior, isObservacao, isVacinaRegistrada, isMicrocefalia);
        }

        // Runs after every branch, even with an empty set, and before the consumo alimentar ficha,
        // which adds no RNDS record type.
        rndsTransportService.updateRegistroEnvioRnds(atendimentoProfissionalJPA.getUuid(), tipoRegistroRndsSet);

        //Ficha Consumo Alimentar
        if (Boolean.TRUE.equals(isConsumoAlimentarRegistrado)) {
            transport.setFichaConsumoAlimentar(atendConsumoAlimentar.getFichaConsumoAlimentar(atendimentoProfissionalJPA,
                    atendimentoJPA,
                    cidadaoJPA));
        }

        return transport;
    }

    /**
     * Builds the individual, procedimentos, vacinação and microcephaly fichas independently, so
     * one attendance can carry several; each ficha that needs a header fetches its own.
     */
    private void gerarFichasAtendimentoIndividual(AtendimentoProfissional atendimentoProfissionalJPA,
            Prontuario prontuarioJPA, Cidadao cidadaoJPA, V721EsusPecAtendimentoTransport transport,
            Set<TipoRegistroRndsEnum> tipoRegistroRndsSet, boolean isEscutaInicial, boolean isCboEnsinoSuperior,
            boolean isObservacao, boolean isVacinaRegistrada, boolean isMicrocefalia) {

        // && binds tighter than ||. Example: escuta inicial with a superior-level CBO gives false
        // || true, so true; escuta inicial with any other CBO gives false, leaving only the
        // procedimentos ficha.
        final boolean shouldSetFichaAtendimentoIndividual =
                // se não for ESCUTA nem OBSERVACAO, ou
                !isEscutaInicial && !isObservacao
                        // se for escuta de CBO de nivel superior
                        || (isEscutaInicial && isCboEnsinoSuperior);

        if (shouldSetFichaAtendimentoIndividual) {
            VariasLotacoesHeaderTransport variasLotacoesHeaderTransport = lotacaoHeaderTransportService
                    .getVariasLotacoesHeaderTransport(atendimentoProfissionalJPA);
            // Only computed when the individual ficha is built, since only that builder takes it.
            boolean temGravidez = getTemGravidez(prontuarioJPA.getId(), atendimentoProfissionalJPA.getId());
            transport.setFichaAtendimentoIndividual(atendIndividual.getAtendimentoIndividual(
                    atendimentoProfissionalJPA, cidadaoJPA, temGravidez, variasLotacoesHeaderTransport));
            // prepara o envio das informacoes do AtendimentoIndividual para o RNDS
            tipoRegistroRndsSet.add(TipoRegistroRndsEnum.ATENDIMENTO_INDIVIDUAL);
            // prepara o envio das informacoes da PrescricaoMedicamento para o RNDS
            tipoRegistroRndsSet.add(TipoRegistroRndsEnum.PRESCRICAO_MEDICAMENTO);
        }

        // The procedimento code list is fetched even when no ficha uses it, because its emptiness
        // decides whether the procedimentos ficha is built.
        List<String> cdsProcedimentos = atendProced.getProcedimentosCdsProcedimentos(atendimentoProfissionalJPA);
        // An escuta inicial always gets a procedimentos ficha, even with an empty code list; the
        // last argument tells the builder whether no individual ficha accompanies it.
        if (isEscutaInicial || !cdsProcedimentos.isEmpty()) {
            UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = lotacaoHeaderTransportService
                    .getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
            transport.setFichaProcedimentos(
                    atendProced.getProcedimentos(atendimentoProfissionalJPA, cidadaoJPA, cdsProcedimentos,
                            unicaLotacaoHeaderTransport, !shouldSetFichaAtendimentoIndividual));
        }

        if (isVacinaRegistrada) {
            UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = lotacaoHeaderTransportService.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
            transport.setFichaVacinacao(atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA, cidadaoJPA,
                    unicaLotacaoHeaderTransport));
            // prepara o envio das informacoes do Vacinacao para o RNDS
            tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
        }

        // Needs both a specific exam with result and the microcephaly CID on this attendance, per
        // isMicrocefalia in getTransport.
        if (isMicrocefalia) {
            UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = lotacaoHeaderTransportService.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
            transport.setFichaComplementarZikaMicrocefalia(
                    zikaMicrocefalia.getFichaComplementarZikaMicrocefalia(atendimentoProfissionalJPA, cidadaoJPA,
                            unicaLotacaoHeaderTransport));
        }

    }

    /**
     * Throws a plain Exception naming the professional attendance uuid, which the domiciliar and
     * elegibilidade branches use to stop before building their fichas.
     */
    private void checkCidadaoFichaAd(AtendimentoProfissional atendimentoProfissionalJPA, Cidadao cidadao)
            throws Exception {
        if (cidadao == null) {
            throw new Exception("cidadao nulo - atendimento uuid: " + atendimentoProfissionalJPA.getUuid());
        }
    }

    /**
     * True when the latest CIAP W78 problem evolution of this prontuário, recorded at or before
     * this attendance, is ATIVO. Latest means highest evolution id, and attendances are bounded
     * with loe on their ids. With no matching evolution the max is null, the equality matches no
     * row, and the result is false.
     */
    private boolean getTemGravidez(Long idprontuarioJPA, Long idAtendProf) {
        QProblemaEvolucao problemaEvol = QProblemaEvolucao.problemaEvolucao;
        // Separate aliases keep the subquery's problem and evolution independent of the outer
        // problemaEvol, so the max is not correlated with the outer row.
        QProblema subProblema = new QProblema("subProblema");
        QProblemaEvolucao subProblemaEvol = new QProblemaEvolucao("subProblemaEvol");
        QCiap ciap = QCiap.ciap;

        // Problem and evolution are linked by coUnicoProblema rather than by an entity join, and
        // the CIAP join restricts the problems to code W78.
        BooleanExpression where = subProblema.prontuario().id.eq(idprontuarioJPA)
                .and(subProblema.coUnicoProblema.eq(subProblemaEvol.coUnicoProblema))
                .and(ciap.codigoCiap.eq(TipoPreNatal.CIAP_W78))
                .and(subProblemaEvol.atendimentoProfissional().id.loe(idAtendProf));
        JPAQuery<Long> maxIdProblemaEvolucao = dao.queryFactory()
                .select(subProblemaEvol.id.max())
                .from(subProblema, subProblemaEvol)
                .join(subProblema.ciap(), ciap)
                .where(where);
        JPAQuery<?> query = dao.queryFactory()
                .from(problemaEvol)
                .where(problemaEvol.id.eq(maxIdProblemaEvolucao)
                        .and(problemaEvol.situacao.eq(SituacaoProblemaEnum.ATIVO)));
        return QueryDslUtils.wrap(query).exists();
    }

    /**
     * Creates the base transport that every branch then adds fichas to; it always gets a single
     * lotação header, whatever fichas follow.
     */
    private V721EsusPecAtendimentoTransport getESUSPECAtendimentoTransport(
            AtendimentoProfissional atendimentoProfissionalJPA, Cidadao cidadao) {

        V721EsusPecAtendimentoTransport transport = new V721EsusPecAtendimentoTransport();

        UnicaLotacaoHeaderTransport lotacaoHeaderTransport = lotacaoHeaderTransportService.getUnicaLotacaoHeaderTransport(
                atendimentoProfissionalJPA);
        transport.setHeader(lotacaoHeaderTransport);

        // With a null citizen all citizen fields, including birth IBGE and mother's name, stay
        // unset instead of failing.
        if (cidadao != null) {
            transport.setCnsCidadao(cidadao.getCns());
            transport.setCpfCidadao(cidadao.getCpf());
            transport.setDtNascimentoCidadao(EsusDataUtil.getMiddayDate(cidadao.getDataNascimento()));
            transport.setNomeCidadao(cidadao.getNome());
            // The exported sex id is derived from both the registered sex and the gender identity
            // enum.
            transport.setSexoCidadao(SexoByIdentidadeGeneroHelper.getSexoId(cidadao.getSexo(),
                    cidadao.getIdentidadeGeneroDbEnum()));

            // Birth IBGE is only set when a birth locality exists; otherwise it stays unset.
            if (cidadao.getLocalidadeNascimento() != null) {
                transport.setIbgeNascimento(cidadao.getLocalidadeNascimento().getIbge());
            }

            transport.setNomeMaeCidadao(cidadao.getNomeMae());
        }

        // Carries both identifiers: the parent atendimento uuid and this professional attendance's
        // own uuid.
        transport.setUuidAtendimento(atendimentoProfissionalJPA.getAtendimento().getUuid());
        transport.setUuidAtendimentoProfissional(atendimentoProfissionalJPA.getUuid());

        if (atendimentoProfissionalJPA.getTipoAtendimentoProfissional() != null) {
            transport
                    .setTipoAtendProfId(atendimentoProfissionalJPA.getTipoAtendimentoProfissional().getId());
        }

        return transport;
    }

    /**
     * Turns a missing citizen into a logged null rather than an exception, leaving each caller to
     * decide whether that is allowed.
     */
    private Cidadao getCidadao(Long id) throws T10Exception {
        Cidadao cidadao = cidadaoService.getCidadaoById(id);

        if (cidadao == null) {
            log.error("Erro ao carregar o cidadao com id [" + id + "]");
            return null;
        }

        return cidadao;
    }

    /**
     * True when any vacinação row points to this professional attendance; the selected id is only
     * there to give the query a projection.
     */
    private boolean checkVacinaRegistrada(Long atendimentoId) {
        QVacinacao qVacinacao = QVacinacao.vacinacao;
        return QueryDslUtils.wrap(dao.queryFactory()
                .select(qVacinacao.id)
                .from(qVacinacao)
                .where(qVacinacao.atendProf().id.eq(atendimentoId)))
                .exists();
    }

    /**
     * True only when the attendance with this id has a consumo alimentar marker linked; a missing
     * attendance also gives false.
     */
    private Boolean checkFichaConsumoAlimentarRegistrado(Long atendProfId) {
        return QueryDslUtils
                .wrap(dao.queryFactory()
                        .select(QAtendimentoProfissional.atendimentoProfissional.id)
                        .from(QAtendimentoProfissional.atendimentoProfissional)
                        .where(QAtendimentoProfissional.atendimentoProfissional.id
                                .eq(atendProfId))
                        .where(QAtendimentoProfissional.atendimentoProfissional
                                .marcadorConsumoAlimentar().id.isNotNull()))
                .exists();
    }

    /**
     * Receives every collaborator except the two V550 builders, which init creates from the
     * injected dao.
     */
    public V710EsusPecAtendimentoEntity2ThriftConvertibleImpl(
            final DAO dao,
            final LotacaoHeaderTransportServiceImpl lotacaoHeaderTransportService,
            final CidadaoService cidadaoService,
            final CboServiceImpl cboService,
            final RndsTransportService rndsTransportService,
            final V631EsusPecFichaAtendimentoIndividual atendIndividual,
            final V710EsusPecFichaAtendimentoOdonto atendOdonto,
            final V620EsusPecFichaAtendimentoDomiciliar atendDomiciliar,
            final V631EsusPecFichaProcedimento atendProced,
            final V300EsusPecFichaVacinacao atendVacinacao,
            final V500EsusPecFichaConsumoAlimentar atendConsumoAlimentar) {
        this.dao = dao;
        this.lotacaoHeaderTransportService = lotacaoHeaderTransportService;
        this.cidadaoService = cidadaoService;
        this.cboService = cboService;
        this.rndsTransportService = rndsTransportService;
        this.atendIndividual = atendIndividual;
        this.atendOdonto = atendOdonto;
        this.atendDomiciliar = atendDomiciliar;
        this.atendProced = atendProced;
        this.atendVacinacao = atendVacinacao;
        this.atendConsumoAlimentar = atendConsumoAlimentar;
    }

}
