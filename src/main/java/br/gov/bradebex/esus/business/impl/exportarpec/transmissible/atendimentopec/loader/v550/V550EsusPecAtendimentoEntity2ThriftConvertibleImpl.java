/*
 * Builds the serialized Thrift record for one professional attendance, identified by its id, for
 * export. getThrift asks getTransport for a V600 transport, converts it to Thrift, validates it
 * and serializes it with the binary protocol. getTransport loads the attendance, its parent
 * attendance, the medical record and the citizen, then runs existence queries for vaccines,
 * specific exams, the microcephaly CID, pregnancy and food consumption. It uses these results with
 * the attendance type and the professional's CBO to choose which forms to attach. It also reports
 * the RNDS record types it collected to rndsTransportService. The home-care, eligibility and Zika
 * forms need dao, so they are created in init after injection; the other form builders are
 * injected.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v550;

import br.gov.braretro.common.utils.ThriftSerialize;
import br.gov.braretro.common.utils.date.EsusDataUtil;
import br.gov.bradebex.esus.CidadaoService;
import br.gov.bradebex.esus.atendimento.prenatal.TipoPreNatal;
import br.gov.bradebex.esus.atendimento.puericultura.PuericulturaGestacaoCiapCidEnum;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v300.V300EsusPecFichaVacinacao;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v500.V500EsusPecFichaConsumoAlimentar;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.common.LotacaoHeaderTransportServiceImpl;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.common.RndsTransportService;
import br.gov.bradebex.esus.cds.transport.dto.common.UnicaLotacaoHeaderTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.VariasLotacoesHeaderTransport;
import br.gov.bradebex.esus.cds.transport.generated.thrift.pec.EsusPecAtendimentoThrift;
import br.gov.bradebex.esus.cds.v600.transport.dto.atendimentoindividual.V600FichaAtendimentoIndividualChildTransport;
import br.gov.bradebex.esus.cds.v600.transport.dto.pec.V600EsusPecAtendimentoTransport;
import br.gov.bradebex.esus.cds.v600.transport.generated.converter.V600EsusPecAtendimentoTransport2Thrift;
import br.gov.bradebex.esus.cds.vcurrent.transport.dto.pec.CiapCidTransport;
import br.gov.bradebex.esus.enums.TipoAtendimentoProfissionalEnum;
import br.gov.bradebex.esus.helper.SexoByIdentidadeGeneroHelper;
import br.gov.bradebex.esus.model.res.Atendimento;
import br.gov.bradebex.esus.model.res.AtendimentoProfissional;
import br.gov.bradebex.esus.model.res.EvolucaoAvaliacao;
import br.gov.bradebex.esus.model.res.EvolucaoAvaliacaoCiapCid;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Spring bean whose collaborators all arrive through the constructor at the end of the class.
 */
@Component
public class V550EsusPecAtendimentoEntity2ThriftConvertibleImpl {

    private static final Logger log = LoggerFactory.getLogger(V550EsusPecAtendimentoEntity2ThriftConvertibleImpl.class);

    /**
     * Used for entity lookups and for every QueryDSL existence query below, and passed to the
     * three form builders created in init.
     */
    private final DAO dao;
    private final LotacaoHeaderTransportServiceImpl lotacaoHeaderTransportService;
    private final CidadaoService cidadaoService;
    private final CboServiceImpl cboService;
    private final RndsTransportService rndsTransportService;

    // Services fichas PEC
    private final V550EsusPecFichaAtendimentoIndividual atendIndividual;
    private final V550EsusPecFichaAtendimentoOdonto atendOdonto;
    private final V300EsusPecFichaVacinacao atendVacinacao;
    private final V500EsusPecFichaConsumoAlimentar atendConsumoAlimentar;
    private final V550EsusPecFichaProcedimento atendProced;
    /**
     * These three are not final because they are built from dao in init rather than injected. They
     * stay null until init has run.
     */
    private V550EsusPecFichaAtendimentoDomiciliar atendDomiciliar;
    private V550EsusPecFichaAvaliacaoElegibilidade avaliacaoElegibilidade;
    private V550EsusPecFichaComplementarZikaMicrocefalia zikaMicrocefalia;

    // CBOs de técnicos/auxiliares em saúde bucal
    private Set<String> cboTecOdonto = Sets.newHashSet(
            "322405",
            "322415",
            "322425",
            "322430");

    /**
     * Attendance types sent only as a procedures form, plus a vaccine form when one exists.
     * Because OBSERVACAO is listed here, an observation attendance never reaches the final else
     * branch of getTransport.
     */
    private List<Long> atendProcedimentos = Arrays.asList(
            TipoAtendimentoProfissionalEnum.ATENDIMENTO_PROCEDIMENTO.getId(),
            TipoAtendimentoProfissionalEnum.OBSERVACAO.getId()
    );

    /**
     * Runs after constructor injection, so dao is already set when the three dao-based form
     * builders are created.
     */
    @PostConstruct
    protected void init() {
        atendDomiciliar = new V550EsusPecFichaAtendimentoDomiciliar(dao);
        avaliacaoElegibilidade = new V550EsusPecFichaAvaliacaoElegibilidade(dao);
        zikaMicrocefalia = new V550EsusPecFichaComplementarZikaMicrocefalia(dao);
    }

    /**
     * Entry point: builds the transport, converts it and serializes it.
     */
    public byte[] getThrift(Long idDado) throws Exception {
        V600EsusPecAtendimentoTransport transport = getTransport(idDado);
        // A new converter is created on each call, so no converter state is shared between
        // exports.
        EsusPecAtendimentoThrift thrift = new V600EsusPecAtendimentoTransport2Thrift().convert(transport);
        //Valida o thrift
        thrift.validate();
        return ThriftSerialize.serializeBinaryProtocol(thrift);
    }

    /**
     * Returns the transport before Thrift conversion. The branch chain below is ordered, and only
     * the first matching branch adds its forms.
     */
    public V600EsusPecAtendimentoTransport getTransport(Long idDado) throws T10Exception, Exception {
        AtendimentoProfissional atendimentoProfissionalJPA = dao.find(AtendimentoProfissional.class, idDado);
        // Parent attendance and record are reloaded by id from the associations. The record
        // provides the citizen id and, later, the record id for the pregnancy query.
        Atendimento atendimentoJPA = dao.find(Atendimento.class, atendimentoProfissionalJPA.getAtendimento().getId());
        Prontuario prontuarioJPA = dao.find(Prontuario.class, atendimentoJPA.getProntuario().getId());

        // May be null, because getCidadao logs the failure instead of throwing. The base transport
        // then has no citizen fields, and only the home-care and eligibility branches reject the
        // null.
        Cidadao cidadao = getCidadao(prontuarioJPA.getCidadaoId());

        // Requested exams whose result was recorded in this attendance and that have a specific
        // exam detail.
        JPAQuery<?> exameRequisitadoQuery = dao.queryFactory()
                .from(QExameRequisitado.exameRequisitado)
                .where(QExameRequisitado.exameRequisitado.atendimentoProfissionalResultado().id.eq(idDado)
                        .and(QExameRequisitado.exameRequisitado.procedimentoExameDetalheEspecifico().isNotNull()));

        boolean temExameEspecifico = QueryDslUtils.wrap(exameRequisitadoQuery).exists();

        // Evaluation entries of this attendance coded with the microcephaly CID-10.
        JPAQuery<?> queryMicrocefalia = dao.queryFactory()
                .from(QEvolucaoAvaliacaoCiapCid.evolucaoAvaliacaoCiapCid)
                .where(QEvolucaoAvaliacaoCiapCid.evolucaoAvaliacaoCiapCid.atendimentoProfissional().id.eq(idDado)
                        .and(QEvolucaoAvaliacaoCiapCid.evolucaoAvaliacaoCiapCid.cid10().id.eq(PuericulturaGestacaoCiapCidEnum.CID10_MICROCEFALIA)));

        boolean temCidMicrocefalia = QueryDslUtils.wrap(queryMicrocefalia).exists();

        // Base transport with header, citizen data, UUIDs and CIAP/CID list. The branches below
        // only add forms to it.
        V600EsusPecAtendimentoTransport transport = getESUSPECAtendimentoTransport(atendimentoProfissionalJPA, cidadao);

        Long tipoAtendProfId = atendimentoProfissionalJPA.getTipoAtendimentoProfissional().getId();
        // Long.equals compares values. Using == on boxed Long ids would compare references and
        // could fail for large ids.
        Boolean isObservacao = tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.OBSERVACAO.getId());
        Boolean isEscutaInicial = tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.ESCUTA_INICIAL.getId());
        Boolean isVacinaRegistrada = checkVacinaRegistrada(atendimentoProfissionalJPA.getId());
        Boolean isConsumoAlimentarRegistrado = checkFichaConsumoAlimentarRegistrado(atendimentoProfissionalJPA.getId());

        Lotacao lotacao = atendimentoProfissionalJPA.getLotacao();
        String cbo2002 = lotacao.getCbo().getCbo2002();

        Boolean isMedicoOdonto = cboService.verificarCboMedicoOdontologico(cbo2002);
        Boolean isCboEnsinoSuperior = cboService.verificarCboEnsinoSuperior(cbo2002);
        // True only for initial listening by a dental professional. For example, CBO 322405 on an
        // ESCUTA_INICIAL attendance sends the dental form with this flag set. A dental CBO on any
        // other non-dental type does not take the dental branch.
        Boolean isEscutaInicialOdonto = (isMedicoOdonto || cboTecOdonto.contains(cbo2002)) && isEscutaInicial;

        // The Zika/microcephaly form needs both a specific requested exam and the microcephaly CID
        // on the same attendance.
        Boolean isMicrocefalia = temExameEspecifico && temCidMicrocefalia;
        // Collects the RNDS record types this attendance produced. It may stay empty, for example
        // in the home-care branch, and is still reported at the end.
        Set<TipoRegistroRndsEnum> tipoRegistroRndsSet = new HashSet<>();

        // Dental initial listening is caught here first, so it never produces an
        // individual-attendance form in the final branch.
        if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.ATENDIMENTO_ODONTOLOGICO.getId()) || isEscutaInicialOdonto) {
            VariasLotacoesHeaderTransport variasLotacoesHeaderTransport = getAtendimentoHeaderForm(atendimentoProfissionalJPA);
            transport.setFichaAtendimentoOdontologico(atendOdonto.getAtendimentoOdontologico(atendimentoProfissionalJPA, cidadao, isEscutaInicialOdonto, variasLotacoesHeaderTransport));
            // Dental attendances always report a prescription type, whether or not any
            // prescription exists.
            tipoRegistroRndsSet.add(TipoRegistroRndsEnum.PRESCRICAO_MEDICAMENTO);

            // The vaccine form uses a single-lotação header, while the dental form above uses the
            // multi-lotação one.
            if (isVacinaRegistrada) {
                UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
                transport.setFichaVacinacao(atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA, cidadao, unicaLotacaoHeaderTransport));
                tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
            }
            //Separação para atendimento domiciliar
        } else if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.ATENDIMENTO_DOMICILIAR.getId())) {
            // Home-care forms require a citizen. A null citizen raises an exception before any
            // form is built.
            checkCidadaoFichaAd(atendimentoProfissionalJPA, cidadao);
            VariasLotacoesHeaderTransport variasLotacoesHeaderTransport = getAtendimentoHeaderForm(atendimentoProfissionalJPA);
            transport.setFichaAtendimentoDomiciliar(atendDomiciliar.getAtendimentoDomiciliar(atendimentoProfissionalJPA, cidadao, variasLotacoesHeaderTransport));
            // Eligibility also takes its Android info from the home-care builder.
            transport.setAdAndroid(atendDomiciliar.getAdInfoAndroid(atendimentoProfissionalJPA));
            //Separação para elegibilidade
        } else if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.AVALIACAO_ELEGIBILIDADE.getId())) {
            // Same citizen requirement as home care.
            checkCidadaoFichaAd(atendimentoProfissionalJPA, cidadao);
            VariasLotacoesHeaderTransport variasLotacoesHeaderTransport = getAtendimentoHeaderForm(atendimentoProfissionalJPA);
            transport.setFichaAvaliacaoElegibilidade(avaliacaoElegibilidade.getFichaAvaliacao(atendimentoProfissionalJPA, cidadao, variasLotacoesHeaderTransport));
            transport.setAdAndroid(atendDomiciliar.getAdInfoAndroid(atendimentoProfissionalJPA));


        } else if (atendProcedimentos.contains(tipoAtendProfId)) {
            // One single-lotação header is shared by the procedures form and the optional vaccine
            // form. The true flag is passed on to the procedures builder unchanged.
            UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
            transport.setFichaProcedimentos(atendProced.getProcedimentos(atendimentoProfissionalJPA, cidadao, true, unicaLotacaoHeaderTransport));
            if (isVacinaRegistrada) {
                transport.setFichaVacinacao(atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA, cidadao, unicaLotacaoHeaderTransport));
                tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
            }
            //Separação para atendimento de Vacinação
        } else if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.VACINACAO.getId()) && atendimentoProfissionalJPA.getStRegistroHistorico()) {
            // Reached only for vaccination attendances flagged as historical records. A
            // non-historical vaccination attendance falls through to the final branch, which also
            // attaches the vaccine form when one exists.
            if (isVacinaRegistrada) {
                UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
                transport.setFichaVacinacao(atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA, cidadao, unicaLotacaoHeaderTransport));
                tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
            }
        } else {
            // An observation cannot reach this branch. So the individual form is built for every
            // non-initial-listening attendance, and for initial listening only when the CBO is a
            // higher-education one.
            if ((!isEscutaInicial && !isObservacao) || (isEscutaInicial && isCboEnsinoSuperior)) {
                VariasLotacoesHeaderTransport variasLotacoesHeaderTransport = getAtendimentoHeaderForm(atendimentoProfissionalJPA);
                // Tells the individual form whether the citizen has an active prenatal (CIAP W78)
                // problem as of this attendance.
                boolean temGravidez = getTemGravidez(prontuarioJPA.getId(), atendimentoProfissionalJPA.getId());
                transport.setFichaAtendimentoIndividual(atendIndividual.getAtendimentoIndividual(atendimentoProfissionalJPA, cidadao, temGravidez, variasLotacoesHeaderTransport));
                tipoRegistroRndsSet.add(TipoRegistroRndsEnum.ATENDIMENTO_INDIVIDUAL);
                tipoRegistroRndsSet.add(TipoRegistroRndsEnum.PRESCRICAO_MEDICAMENTO);
            }

            // Procedure codes recorded on the attendance. The procedures form is added for initial
            // listening even when this list is empty.
            List<String> cdsProcedimentos = atendProced.getProcedimentosCdsProcedimentos(atendimentoProfissionalJPA);
            if (isEscutaInicial || !cdsProcedimentos.isEmpty()) {
                // The first individual-attendance child is read only when the individual form was
                // built above. The form is assumed to hold at least one child.
                V600FichaAtendimentoIndividualChildTransport atendInd = transport.getFichaAtendimentoIndividual() != null ? (V600FichaAtendimentoIndividualChildTransport) transport.getFichaAtendimentoIndividual().getAtendimentosIndividuais().get(0) : null;
                UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
                // The procedures form is asked to fill weight and height only when there is no
                // individual form, or when that form carries neither measurement.
                boolean isSetPesoAltura = atendInd == null || (atendInd.getPesoAcompanhamentoNutricional() == null && atendInd.getAlturaAcompanhamentoNutricional() == null);
                transport.setFichaProcedimentos(atendProced.getProcedimentos(atendimentoProfissionalJPA, cidadao, cdsProcedimentos, isSetPesoAltura, unicaLotacaoHeaderTransport));
            }

            // Vaccines are checked separately, so one attendance here can send individual,
            // procedures and vaccine forms together.
            if (isVacinaRegistrada) {
                UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
                transport.setFichaVacinacao(atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA, cidadao, unicaLotacaoHeaderTransport));
                tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
            }
            // Added independently of the other forms, using the flag computed from the two
            // existence queries.
            if (isMicrocefalia) {
                UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
                transport.setFichaComplementarZikaMicrocefalia(zikaMicrocefalia.getFichaComplementarZikaMicrocefalia(atendimentoProfissionalJPA, cidadao, unicaLotacaoHeaderTransport));
            }
        }

        // Runs for every branch, including with an empty set. The food-consumption form added next
        // is never part of this set.
        rndsTransportService.updateRegistroEnvioRnds(atendimentoProfissionalJPA.getUuid(), tipoRegistroRndsSet);

        // Checked after the branch chain, so a food-consumption marker adds its form whatever the
        // attendance type. Unlike the others, this builder also receives the parent attendance.
        if (Boolean.TRUE.equals(isConsumoAlimentarRegistrado)) {
            transport.setFichaConsumoAlimentar(atendConsumoAlimentar.getFichaConsumoAlimentar(atendimentoProfissionalJPA, atendimentoJPA, cidadao));
        }

        return transport;
    }

    /**
     * Multi-lotação header used by the dental, home-care, eligibility and individual forms.
     */
    private VariasLotacoesHeaderTransport getAtendimentoHeaderForm(AtendimentoProfissional atendimentoProfissional) {
        return lotacaoHeaderTransportService.getVariasLotacoesHeaderTransport(atendimentoProfissional);
    }

    /**
     * The exception message carries the attendance UUID so the failing record can be found.
     */
    private void checkCidadaoFichaAd(AtendimentoProfissional atendimentoProfissionalJPA, Cidadao cidadao) throws Exception {
        if (cidadao == null) {
            throw new Exception("cidadao nulo - atendimento uuid: " + atendimentoProfissionalJPA.getUuid());
        }
    }

    /**
     * Returns true when the highest-id evolution of any W78 problem in the record, among
     * evolutions from attendances with id up to this one, is ACTIVE. For example, with evolution
     * 10 ACTIVE at attendance 5 and evolution 14 resolved at attendance 8, the result is false at
     * attendance 8 but true at attendance 6.
     */
    private boolean getTemGravidez(Long idprontuarioJPA, Long idAtendProf) {
        final QProblemaEvolucao problemaEvol = QProblemaEvolucao.problemaEvolucao;
        // Separate aliases keep the subquery's problem and evolution apart from the outer
        // problemaEvol.
        final QProblema subProblema = new QProblema("subProblema");
        final QProblemaEvolucao subProblemaEvol = new QProblemaEvolucao("subProblemaEvol");
        final QCiap ciap = QCiap.ciap;

        // An evolution is linked to its problem through coUnicoProblema rather than a join. loe
        // includes evolutions recorded in the current attendance itself.
        final BooleanExpression where = subProblema.prontuario().id.eq(idprontuarioJPA)
                .and(subProblema.coUnicoProblema.eq(subProblemaEvol.coUnicoProblema))
                .and(ciap.codigoCiap.eq(TipoPreNatal.CIAP_W78))
                .and(subProblemaEvol.atendimentoProfissional().id.loe(idAtendProf));

        // Yields a single max id. With no matching evolution it yields no value, so the outer
        // query finds nothing and the method returns false.
        final JPAQuery<Long> maxIdProblemaEvolucao = dao.queryFactory().select(subProblemaEvol.id.max())
                .from(subProblema, subProblemaEvol)
                .join(subProblema.ciap(), ciap)
                .where(where);

        // The outer query only checks whether that latest evolution is still active.
        JPAQuery<?> query = dao.queryFactory().from(problemaEvol)
                .where(problemaEvol.id.eq(maxIdProblemaEvolucao)
                        .and(problemaEvol.situacao.eq(SituacaoProblemaEnum.ATIVO)));

        return QueryDslUtils.wrap(query).exists();
    }

    /**
     * Fills the fields common to every export. Citizen fields are left unset when the citizen is
     * null.
     */
    private V600EsusPecAtendimentoTransport getESUSPECAtendimentoTransport(AtendimentoProfissional atendimentoProfissionalJPA, Cidadao cidadao) {
        V600EsusPecAtendimentoTransport transport = new V600EsusPecAtendimentoTransport();

        // The top-level header always uses the single-lotação form, even when the attached forms
        // use the multi-lotação header.
        UnicaLotacaoHeaderTransport lotacaoHeaderTransport = getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
        transport.setHeader(lotacaoHeaderTransport);

        if (cidadao != null) {
            transport.setCnsCidadao(cidadao.getCns());
            transport.setCpfCidadao(cidadao.getCpf());
            // The birth date is sent as a midday time on that date, not as the raw value.
            transport.setDtNascimentoCidadao(EsusDataUtil.getMiddayDate(cidadao.getDataNascimento()));
            transport.setNomeCidadao(cidadao.getNome());
            // The sex code is derived from both the registered sex and the gender identity.
            transport.setSexoCidadao(SexoByIdentidadeGeneroHelper.getSexoId(cidadao.getSexo(), cidadao.getIdentidadeGeneroDbEnum()));
            // The birth locality is optional. Without it, the IBGE code stays unset.
            if (cidadao.getLocalidadeNascimento() != null) {
                transport.setIbgeNascimento(cidadao.getLocalidadeNascimento().getIbge());
            }
            transport.setNomeMaeCidadao(cidadao.getNomeMae());
        }

        transport.setUuidAtendimento(atendimentoProfissionalJPA.getAtendimento().getUuid());
        transport.setUuidAtendimentoProfissional(atendimentoProfissionalJPA.getUuid());

        transport.setCiapsCids(getCiapsCids(atendimentoProfissionalJPA.getId()));

        // Null-checked here, unlike in getTransport, which reads the type id without a check.
        if (atendimentoProfissionalJPA.getTipoAtendimentoProfissional() != null) {
            transport.setTipoAtendProfId(atendimentoProfissionalJPA.getTipoAtendimentoProfissional().getId());
        }
        return transport;
    }

    /**
     * Looks up the evaluation using the attendance id as its key. Every entry is added even if it
     * has neither a CIAP nor a CID code. The method returns an empty list, never null.
     */
    private List<CiapCidTransport> getCiapsCids(Long atendProfId) {

        EvolucaoAvaliacao avaliacao = dao.find(EvolucaoAvaliacao.class, atendProfId);
        List<CiapCidTransport> ciapsCids = new ArrayList<CiapCidTransport>();
        if (avaliacao != null && avaliacao.getCiapsCids() != null) {
            for (EvolucaoAvaliacaoCiapCid atCiapCid : avaliacao.getCiapsCids()) {
                CiapCidTransport transport = new CiapCidTransport();
                if (atCiapCid.getCiap() != null) {
                    transport.setCiap(atCiapCid.getCiap().getCodigoCiap());
                }

                if (atCiapCid.getCid10() != null) {
                    transport.setCid(atCiapCid.getCid10().getCodigoCid10());
                }
                ciapsCids.add(transport);
            }
        }
        return ciapsCids;
    }

    /**
     * Logs and returns null instead of throwing, so callers must handle a missing citizen
     * themselves.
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
     * Single-lotação header used for the transport header and for the procedures, vaccine and Zika
     * forms.
     */
    private UnicaLotacaoHeaderTransport getUnicaLotacaoHeaderTransport(AtendimentoProfissional atendimentoProfissional) {
        return lotacaoHeaderTransportService.getUnicaLotacaoHeaderTransport(atendimentoProfissional);
    }

    /**
     * Despite the parameter name, this receives an AtendimentoProfissional id. It is true when any
     * vaccination row points to that professional attendance.
     */
    private boolean checkVacinaRegistrada(Long atendimentoId) {
        QVacinacao qVacinacao = QVacinacao.vacinacao;
        JPAQuery<Long> vacinacaoQuery = dao.queryFactory()
                .select(qVacinacao.id)
                .from(qVacinacao)
                .where(qVacinacao.atendProf().id.eq(atendimentoId));

        return QueryDslUtils.wrap(vacinacaoQuery).exists();
    }

    /**
     * QueryDSL combines the two where calls with AND. So this is true only when this attendance
     * has a food-consumption marker.
     */
    private Boolean checkFichaConsumoAlimentarRegistrado(Long atendProfId) {
        return QueryDslUtils.wrap(
                dao.queryFactory()
                        .select(QAtendimentoProfissional.atendimentoProfissional.id)
                        .from(QAtendimentoProfissional.atendimentoProfissional)
                        .where(QAtendimentoProfissional.atendimentoProfissional.id.eq(atendProfId))
                        .where(QAtendimentoProfissional.atendimentoProfissional.marcadorConsumoAlimentar().id.isNotNull())
        ).exists();
    }

    // Spring Constructor Injection
    public V550EsusPecAtendimentoEntity2ThriftConvertibleImpl(
            final DAO dao,
            final LotacaoHeaderTransportServiceImpl lotacaoHeaderTransportService,
            final CidadaoService cidadaoService,
            final CboServiceImpl cboService,
            final RndsTransportService rndsTransportService,
            final V550EsusPecFichaAtendimentoIndividual atendIndividual,
            final V550EsusPecFichaAtendimentoOdonto atendOdonto,
            final V300EsusPecFichaVacinacao atendVacinacao,
            final V500EsusPecFichaConsumoAlimentar atendConsumoAlimentar,
            final V550EsusPecFichaProcedimento atendProced) {

        // Assigns only the injected collaborators. The three dao-based form builders are created
        // later in init.
        this.dao = dao;
        this.lotacaoHeaderTransportService = lotacaoHeaderTransportService;
        this.cidadaoService = cidadaoService;
        this.cboService = cboService;
        this.rndsTransportService = rndsTransportService;
        this.atendIndividual = atendIndividual;
        this.atendOdonto = atendOdonto;
        this.atendVacinacao = atendVacinacao;
        this.atendConsumoAlimentar = atendConsumoAlimentar;
        this.atendProced = atendProced;
    }
}
