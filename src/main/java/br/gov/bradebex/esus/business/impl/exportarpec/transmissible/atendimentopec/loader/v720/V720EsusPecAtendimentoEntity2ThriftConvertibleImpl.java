/*
 * Builds, for one professional care record id, a transport object that gathers every form
 * describing that care, then turns it into a Thrift structure, validates it and serializes it to
 * bytes. getTransport loads the professional care, its care, its record chart and its citizen, and
 * runs a few existence queries. It then takes exactly one branch, chosen by the professional care
 * type id, to fill the odontological, home care, eligibility, procedures, vaccination or
 * individual care forms. Along the way it collects RNDS record types in a set that it hands to
 * RndsTransportService. The food consumption form is added after the branch, whatever branch ran.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v720;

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

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * ESUS::PEC::Exportação::Atendimento::v7.2.0
 *
 * Componente responsável por criar o objeto de transporte para exportação do Atendimento e, a partir
 * do objeto de transporte, criar o objeto ref do thrift e construir o .esus.
 */
@Component
public class V720EsusPecAtendimentoEntity2ThriftConvertibleImpl {

    /**
     * Used only by getCidadao, which logs here when no citizen is found for an id.
     */
    private static final Logger log = LoggerFactory.getLogger(V720EsusPecAtendimentoEntity2ThriftConvertibleImpl.class);

    /**
     * CBO 2002 codes checked against the lotação's CBO. An initial listening (escuta inicial) by
     * one of these codes takes the odontological branch even when cboService does not report a
     * medical or odontological CBO.
     */
    private final Set<String> CBOS_TECNICOS_ODONTO = Sets.newHashSet("322405", "322415", "322425", "322430");
    /**
     * Care type ids routed to the procedures branch. The odontological, home care and eligibility
     * checks run first, so this list only matters once those have failed; observation records land
     * here and never reach gerarFichasAtendimentoIndividual.
     */
    private final List<Long> TIPO_ATEND_PROF_CARACTERIZA_ATENDIMENTO_PROCEDIMENTOS = Arrays.asList( //
            TipoAtendimentoProfissionalEnum.ATENDIMENTO_PROCEDIMENTO.getId(),
            TipoAtendimentoProfissionalEnum.OBSERVACAO.getId());

    /**
     * Loads entities and runs every QueryDSL existence query in this class; it is also passed to
     * the two V550 form builders created in init.
     */
    private final DAO dao;
    private final LotacaoHeaderTransportServiceImpl lotacaoHeaderTransportService;
    private final CidadaoService cidadaoService;
    private final CboServiceImpl cboService;
    private final RndsTransportService rndsTransportService;

    /**
     * Form builders injected through the constructor; each returns one form that is set on the
     * transport.
     */
    private final V720EsusPecFichaAtendimentoIndividual atendIndividual;
    private final V720EsusPecFichaAtendimentoOdonto atendOdonto;
    private final V620EsusPecFichaAtendimentoDomiciliar atendDomiciliar;
    private final V631EsusPecFichaProcedimento atendProced;
    private final V300EsusPecFichaVacinacao atendVacinacao;
    private final V500EsusPecFichaConsumoAlimentar atendConsumoAlimentar;

    /**
     * Not final because these two are built in init from the dao rather than injected; they are
     * null until the PostConstruct step has run.
     */
    private V550EsusPecFichaAvaliacaoElegibilidade avaliacaoElegibilidade;
    private V550EsusPecFichaComplementarZikaMicrocefalia zikaMicrocefalia;

    @PostConstruct
    protected void init() {
        this.avaliacaoElegibilidade = new V550EsusPecFichaAvaliacaoElegibilidade(dao);
        this.zikaMicrocefalia = new V550EsusPecFichaComplementarZikaMicrocefalia(dao);
    }

    // ------------------------------------------------------------------------------
    // GERAR FICHA
    // ------------------------------------------------------------------------------

    public byte[] getThrift(final Long idDado) throws Exception {

        // All entity loading, branching and RNDS bookkeeping happen here, so calling getThrift
        // also updates the RNDS send registry.
        final V721EsusPecAtendimentoTransport transport = getTransport(idDado);
        // A new converter is created on every call, so no converter state is shared between
        // exports.
        final EsusPecAtendimentoThrift thrift = new V721EsusPecAtendimentoTransport2Thrift().convert(transport);

        // The generated Thrift validate throws when a required field is unset, so an incomplete
        // transport fails here before any bytes are produced.
        thrift.validate();

        return ThriftSerialize.serializeBinaryProtocol(thrift);
    }

    /**
     * Returns the transport without converting it. It loads the entities, decides which forms
     * apply, fills them, records the RNDS types and finally adds the food consumption form when
     * one is marked.
     */
    public V721EsusPecAtendimentoTransport getTransport(final Long idDado) throws Exception {

        // Carega entidades
        final AtendimentoProfissional atendimentoProfissionalJPA = dao.find(AtendimentoProfissional.class, idDado);
        // Atendimento and Prontuario are fetched through the dao using the ids of the associations
        // on the loaded entity.
        final Atendimento atendimentoJPA = dao.find(Atendimento.class, atendimentoProfissionalJPA.getAtendimento().getId());
        final Prontuario prontuarioJPA = dao.find(Prontuario.class, atendimentoJPA.getProntuario().getId());
        // May be null: getCidadao only logs when the citizen is missing. The header builder
        // tolerates null, while the home care and eligibility branches reject it through
        // checkCidadaoFichaAd.
        final Cidadao cidadaoJPA = getCidadao(prontuarioJPA.getCidadaoId());

        // Verifica informações
        final JPAQuery<?> exameRequisitadoQuery = dao.queryFactory()
                .from(QExameRequisitado.exameRequisitado)
                .where(QExameRequisitado.exameRequisitado.atendimentoProfissionalResultado().id.eq(idDado)
                        .and(QExameRequisitado.exameRequisitado.procedimentoExameDetalheEspecifico().isNotNull()));
        // True when at least one requested exam whose result was recorded in this professional
        // care has a specific exam detail.
        final boolean temExameEspecifico = QueryDslUtils.wrap(exameRequisitadoQuery).exists();

        final JPAQuery<?> queryMicrocefalia = dao.queryFactory()
                .from(QEvolucaoAvaliacaoCiapCid.evolucaoAvaliacaoCiapCid)
                .where(QEvolucaoAvaliacaoCiapCid.evolucaoAvaliacaoCiapCid.atendimentoProfissional().id.eq(idDado)
                        .and(QEvolucaoAvaliacaoCiapCid.evolucaoAvaliacaoCiapCid.cid10().id
                                .eq(PuericulturaGestacaoCiapCidEnum.CID10_MICROCEFALIA)));
        // True when one of this care's evaluation CIAP/CID entries has the microcephaly CID10 id.
        final boolean temCidMicrocefalia = QueryDslUtils.wrap(queryMicrocefalia).exists();

        // Gera ficha
        final V721EsusPecAtendimentoTransport transport = getESUSPECAtendimentoTransport(atendimentoProfissionalJPA,
                cidadaoJPA);

        final Long tipoAtendProfId = atendimentoProfissionalJPA.getTipoAtendimentoProfissional().getId();
        final boolean isObservacao = tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.OBSERVACAO.getId());
        final boolean isEscutaInicial = tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.ESCUTA_INICIAL.getId());
        final boolean isVacinaRegistrada = checkVacinaRegistrada(atendimentoProfissionalJPA.getId());
        // Boxed Boolean, so the later test uses Boolean.TRUE.equals instead of unboxing.
        final Boolean isConsumoAlimentarRegistrado = checkFichaConsumoAlimentarRegistrado(atendimentoProfissionalJPA.getId());

        final Lotacao lotacao = atendimentoProfissionalJPA.getLotacao();
        final String cbo2002 = lotacao.getCbo().getCbo2002();
        final Boolean isMedicoOdonto = cboService.verificarCboMedicoOdontologico(cbo2002);
        final Boolean isCboEnsinoSuperior = cboService.verificarCboEnsinoSuperior(cbo2002);
        // Example: an initial listening whose CBO is in CBOS_TECNICOS_ODONTO, with isMedicoOdonto
        // false, gives (false || true) && true = true. It goes to the odontological branch with
        // isEscutaInicialOdonto passed as true.
        final boolean isEscutaInicialOdonto = (isMedicoOdonto || CBOS_TECNICOS_ODONTO.contains(cbo2002))
                && isEscutaInicial;
        // The microcephaly complementary form needs both a specific requested exam and the
        // microcephaly CID; either one alone gives false.
        final boolean isMicrocefalia = temExameEspecifico && temCidMicrocefalia; // NOSONAR

        // Collects the RNDS record types for this care. Being a set, the types added in several
        // places are each stored once.
        final Set<TipoRegistroRndsEnum> tipoRegistroRndsSet = new HashSet<>();

        // The branches exclude one another and order decides the route. Because this test comes
        // first, an initial listening by an odontological CBO never reaches the individual care
        // path.
        if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.ATENDIMENTO_ODONTOLOGICO.getId())
                || isEscutaInicialOdonto) {

            final VariasLotacoesHeaderTransport variasLotacoesHeaderTransport = lotacaoHeaderTransportService
                    .getVariasLotacoesHeaderTransport(atendimentoProfissionalJPA);
            // The odontological form uses the header covering several lotações, unlike the
            // procedures and vaccination forms.
            transport.setFichaAtendimentoOdontologico(atendOdonto.getAtendimentoOdontologico(
                    atendimentoProfissionalJPA, cidadaoJPA, isEscutaInicialOdonto, variasLotacoesHeaderTransport));

            // Ainda que nenhum medicamento tenha sido selecionado, deve ser enviado no RNDS
            tipoRegistroRndsSet.add(TipoRegistroRndsEnum.PRESCRICAO_MEDICAMENTO);

            // Vaccination is added to the odontological form only when a vaccination row exists
            // for this professional care.
            if (isVacinaRegistrada) {
                final UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = lotacaoHeaderTransportService
                        .getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
                transport.setFichaVacinacao(
                        atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA, cidadaoJPA, unicaLotacaoHeaderTransport));
                tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
            }

        } else if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.ATENDIMENTO_DOMICILIAR.getId())) {

            // Throws before any home care form is built when the citizen could not be loaded.
            this.checkCidadaoFichaAd(atendimentoProfissionalJPA, cidadaoJPA);
            final VariasLotacoesHeaderTransport variasLotacoesHeaderTransport = lotacaoHeaderTransportService
                    .getVariasLotacoesHeaderTransport(atendimentoProfissionalJPA);
            transport.setFichaAtendimentoDomiciliar(atendDomiciliar.getAtendimentoDomiciliar(atendimentoProfissionalJPA,
                    cidadaoJPA, variasLotacoesHeaderTransport));
            // The same getAdInfoAndroid call also fills this field in the eligibility branch.
            transport.setAdAndroid(atendDomiciliar.getAdInfoAndroid(atendimentoProfissionalJPA));

        } else if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.AVALIACAO_ELEGIBILIDADE.getId())) {

            this.checkCidadaoFichaAd(atendimentoProfissionalJPA, cidadaoJPA);
            final VariasLotacoesHeaderTransport variasLotacoesHeaderTransport = lotacaoHeaderTransportService
                    .getVariasLotacoesHeaderTransport(atendimentoProfissionalJPA);
            transport.setFichaAvaliacaoElegibilidade(this.avaliacaoElegibilidade.getFichaAvaliacao(
                    atendimentoProfissionalJPA, cidadaoJPA, variasLotacoesHeaderTransport));
            transport.setAdAndroid(atendDomiciliar.getAdInfoAndroid(atendimentoProfissionalJPA));

        } else if (TIPO_ATEND_PROF_CARACTERIZA_ATENDIMENTO_PROCEDIMENTOS.contains(tipoAtendProfId)) {

            // The single-lotação header built here is reused by the vaccination form further down
            // in this branch.
            final UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = lotacaoHeaderTransportService
                    .getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
            // This overload takes no procedure code list. Its last argument is TRUE, the same
            // value gerarFichasAtendimentoIndividual passes when it produces no individual care
            // form.
            transport.setFichaProcedimentos(atendProced.getProcedimentos(atendimentoProfissionalJPA, cidadaoJPA,
                    unicaLotacaoHeaderTransport, Boolean.TRUE));
            if (isVacinaRegistrada) {
                transport.setFichaVacinacao(
                        atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA, cidadaoJPA, unicaLotacaoHeaderTransport));
                tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
            }

        } else if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.VACINACAO.getId())
                && atendimentoProfissionalJPA.getStRegistroHistorico()) {

            if (isVacinaRegistrada) {
                final UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = lotacaoHeaderTransportService
                        .getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
                transport.setFichaVacinacao(
                        atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA, cidadaoJPA, unicaLotacaoHeaderTransport));
                tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
            }

        } else {
            // Every care type not matched above, including a plain initial listening by a
            // non-odontological CBO, ends up here.
            gerarFichasAtendimentoIndividual(atendimentoProfissionalJPA, prontuarioJPA, cidadaoJPA, transport,
                    tipoRegistroRndsSet, isEscutaInicial, isCboEnsinoSuperior, isObservacao, isVacinaRegistrada,
                    isMicrocefalia);
        }

        // Runs for every branch, even when the set is still empty, keyed by the professional care
        // uuid.
        rndsTransportService.updateRegistroEnvioRnds(atendimentoProfissionalJPA.getUuid(), tipoRegistroRndsSet);

        // Added after the branch whatever the care type, whenever the professional care has a food
        // consumption marker.
        if (Boolean.TRUE.equals(isConsumoAlimentarRegistrado)) {
            transport.setFichaConsumoAlimentar(atendConsumoAlimentar.getFichaConsumoAlimentar(atendimentoProfissionalJPA,
                    atendimentoJPA, cidadaoJPA));
        }

        return transport;
    }

    /**
     * Fills the individual care, procedures, vaccination and microcephaly forms for care types not
     * handled by a dedicated branch. It adds their RNDS types to the shared set.
     */
    @SuppressWarnings({ "PMD.UselessParentheses", "PMD.ExcessiveParameterList" })
    private void gerarFichasAtendimentoIndividual(final AtendimentoProfissional atendimentoProfissionalJPA,
            final Prontuario prontuarioJPA, final Cidadao cidadaoJPA, final V721EsusPecAtendimentoTransport transport,
            final Set<TipoRegistroRndsEnum> tipoRegistroRndsSet, final boolean isEscutaInicial,
            final boolean isCboEnsinoSuperior, final boolean isObservacao, final boolean isVacinaRegistrada,
            final boolean isMicrocefalia) {

        // Truth table: not initial listening and not observation gives true. Initial listening
        // with a higher education CBO gives true. Initial listening without it gives false, and
        // observation without initial listening gives false.
        final boolean shouldSetFichaAtendimentoIndividual = (!isEscutaInicial && !isObservacao)
                || (isEscutaInicial && isCboEnsinoSuperior);

        if (shouldSetFichaAtendimentoIndividual) {
            final VariasLotacoesHeaderTransport variasLotacoesHeaderTransport = lotacaoHeaderTransportService
                    .getVariasLotacoesHeaderTransport(atendimentoProfissionalJPA);
            // The pregnancy query runs only when the individual care form is actually produced.
            final boolean temGravidez = getTemGravidez(prontuarioJPA.getId(), atendimentoProfissionalJPA.getId());
            transport.setFichaAtendimentoIndividual(atendIndividual.getAtendimentoIndividual(atendimentoProfissionalJPA,
                    cidadaoJPA, temGravidez, variasLotacoesHeaderTransport));
            tipoRegistroRndsSet.add(TipoRegistroRndsEnum.ATENDIMENTO_INDIVIDUAL);

            // Ainda que nenhum medicamento tenha sido selecionado, deve ser enviado no RNDS
            tipoRegistroRndsSet.add(TipoRegistroRndsEnum.PRESCRICAO_MEDICAMENTO);
        }

        // Procedure codes are fetched on every call. An initial listening always gets a procedures
        // form, even when this list is empty.
        final List<String> cdsProcedimentos = atendProced.getProcedimentosCdsProcedimentos(atendimentoProfissionalJPA);
        if (isEscutaInicial || !cdsProcedimentos.isEmpty()) {
            final UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = lotacaoHeaderTransportService
                    .getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
            // The last argument is true exactly when no individual care form was set above.
            transport.setFichaProcedimentos(atendProced.getProcedimentos(atendimentoProfissionalJPA, cidadaoJPA,
                    cdsProcedimentos, unicaLotacaoHeaderTransport, !shouldSetFichaAtendimentoIndividual));
        }

        if (isVacinaRegistrada) {
            // A fresh single-lotação header is requested here even if the procedures block above
            // already built one.
            final UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = lotacaoHeaderTransportService
                    .getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
            transport.setFichaVacinacao(
                    atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA, cidadaoJPA, unicaLotacaoHeaderTransport));
            tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
        }

        // Set only when both the specific exam and the microcephaly CID were found in
        // getTransport.
        if (isMicrocefalia) {
            final UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = lotacaoHeaderTransportService
                    .getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
            transport.setFichaComplementarZikaMicrocefalia(zikaMicrocefalia.getFichaComplementarZikaMicrocefalia(atendimentoProfissionalJPA,
                            cidadaoJPA, unicaLotacaoHeaderTransport));
        }
    }

    /**
     * Throws a checked Exception carrying the professional care uuid so a failed export can be
     * traced to its record.
     */
    private void checkCidadaoFichaAd(final AtendimentoProfissional atendimentoProfissionalJPA, final Cidadao cidadao) throws Exception {
        if (cidadao == null) {
            throw new Exception("cidadao nulo - atendimento uuid: " + atendimentoProfissionalJPA.getUuid());
        }
    }

    /**
     * Checks whether the latest pregnancy problem evolution, up to this care, is active. "Latest"
     * means the largest ProblemaEvolucao id among evolutions of this prontuário's CIAP W78
     * problems made in cares with id <= idAtendProf. Example: evolutions 10 (active, care 5) and
     * 14 (not active, care 7): for care 8 the max is 14, so false; for care 6 the max is 10, so
     * true.
     */
    private boolean getTemGravidez(final Long idprontuarioJPA, final Long idAtendProf) {

        final QProblemaEvolucao problemaEvol = QProblemaEvolucao.problemaEvolucao;

        // Separate aliases keep the subquery's entities apart from the outer problemaEvol alias.
        final QProblema subProblema = new QProblema("subProblema");
        final QProblemaEvolucao subProblemaEvol = new QProblemaEvolucao("subProblemaEvol");
        final QCiap ciap = QCiap.ciap;

        // Problem and evolution are listed side by side in from and matched by coUnicoProblema.
        // The CIAP join restricts the problems to the pregnancy code.
        final BooleanExpression where =
                subProblema.prontuario().id.eq(idprontuarioJPA)
                        .and(subProblema.coUnicoProblema.eq(subProblemaEvol.coUnicoProblema))
                        .and(ciap.codigoCiap.eq(TipoPreNatal.CIAP_W78))
                        .and(subProblemaEvol.atendimentoProfissional().id.loe(idAtendProf));

        final JPAQuery<Long> maxIdProblemaEvolucao = dao.queryFactory()
                .select(subProblemaEvol.id.max())
                .from(subProblema, subProblemaEvol)
                .join(subProblema.ciap(), ciap)
                .where(where);

        // When no evolution matches, the max subquery yields null, so the id comparison selects no
        // row and the method returns false.
        final JPAQuery<?> query = dao.queryFactory()
                .from(problemaEvol)
                .where(problemaEvol.id.eq(maxIdProblemaEvolucao)
                        .and(problemaEvol.situacao.eq(SituacaoProblemaEnum.ATIVO)));

        return QueryDslUtils.wrap(query).exists();
    }

    /**
     * Builds the part shared by every export: a single-lotação header, citizen identification, and
     * the care and professional care uuids and type.
     */
    private V721EsusPecAtendimentoTransport getESUSPECAtendimentoTransport(
            final AtendimentoProfissional atendimentoProfissionalJPA, final Cidadao cidadao) {

        final V721EsusPecAtendimentoTransport transport = new V721EsusPecAtendimentoTransport();

        final UnicaLotacaoHeaderTransport lotacaoHeaderTransport = lotacaoHeaderTransportService
                .getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
        transport.setHeader(lotacaoHeaderTransport);

        // Citizen fields stay unset when the citizen could not be loaded.
        if (cidadao != null) {
            transport.setCnsCidadao(cidadao.getCns());
            transport.setCpfCidadao(cidadao.getCpf());
            // The birth date is sent through EsusDataUtil.getMiddayDate rather than as stored.
            transport.setDtNascimentoCidadao(EsusDataUtil.getMiddayDate(cidadao.getDataNascimento()));
            transport.setNomeCidadao(cidadao.getNome());
            // The sex id is derived from both the recorded sex and the gender identity.
            transport.setSexoCidadao(SexoByIdentidadeGeneroHelper.getSexoId(cidadao.getSexo(), cidadao.getIdentidadeGeneroDbEnum()));
            if (cidadao.getLocalidadeNascimento() != null) {
                transport.setIbgeNascimento(cidadao.getLocalidadeNascimento().getIbge());
            }
            transport.setNomeMaeCidadao(cidadao.getNomeMae());

        }

        transport.setUuidAtendimento(atendimentoProfissionalJPA.getAtendimento().getUuid());
        transport.setUuidAtendimentoProfissional(atendimentoProfissionalJPA.getUuid());
        // The type id is copied only when a type is present; otherwise the field stays unset.
        if (atendimentoProfissionalJPA.getTipoAtendimentoProfissional() != null) {
            transport.setTipoAtendProfId(atendimentoProfissionalJPA.getTipoAtendimentoProfissional().getId());
        }

        return transport;
    }

    /**
     * Returns null instead of throwing when the service finds no citizen, and logs the id. Callers
     * decide whether a missing citizen is fatal.
     */
    private Cidadao getCidadao(final Long id) {
        final Cidadao cidadao = cidadaoService.getCidadaoById(id);

        if (cidadao == null) {
            log.error("Erro ao carregar o cidadao com id [" + id + "]");
            return null;
        }

        return cidadao;
    }

    /**
     * Despite the parameter name, getTransport passes the professional care id. The method is true
     * when any vaccination row points to that professional care.
     */
    private boolean checkVacinaRegistrada(final Long atendimentoId) {
        final QVacinacao qVacinacao = QVacinacao.vacinacao;

        return QueryDslUtils.wrap(dao.queryFactory()
            .select(qVacinacao.id)
            .from(qVacinacao)
            .where(qVacinacao.atendProf().id.eq(atendimentoId)))
            .exists();
    }

	/**
	 * True when the professional care with this id has a food consumption marker; both where
	 * clauses are combined with AND.
	 */
	private Boolean checkFichaConsumoAlimentarRegistrado(final Long atendProfId) {
		return QueryDslUtils.wrap(dao.queryFactory().select(QAtendimentoProfissional.atendimentoProfissional.id)
				.from(QAtendimentoProfissional.atendimentoProfissional)
				.where(QAtendimentoProfissional.atendimentoProfissional.id.eq(atendProfId))
				.where(QAtendimentoProfissional.atendimentoProfissional.marcadorConsumoAlimentar().id.isNotNull()))
				.exists();
	}

    /**
     * Takes every collaborator except the two V550 builders, which init creates afterwards from
     * the dao passed here.
     */
    public V720EsusPecAtendimentoEntity2ThriftConvertibleImpl( //
            final DAO dao, //
            final LotacaoHeaderTransportServiceImpl lotacaoHeaderTransportService, //
            final CidadaoService cidadaoService, //
            final CboServiceImpl cboService, //
            final RndsTransportService rndsTransportService, //
            final V720EsusPecFichaAtendimentoIndividual atendIndividual, //
            final V720EsusPecFichaAtendimentoOdonto atendOdonto, //
            final V620EsusPecFichaAtendimentoDomiciliar atendDomiciliar, //
            final V631EsusPecFichaProcedimento atendProced, //
            final V300EsusPecFichaVacinacao atendVacinacao, //
            final V500EsusPecFichaConsumoAlimentar atendConsumoAlimentar) {
        super();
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
