/*
 * Builds, for one professional-care id, a V422 transport object and its binary Thrift bytes.
 * getThrift calls getTransport, converts the result with the generated converter, validates it and
 * serializes it. getTransport loads the care, its parent atendimento, the prontuário and the
 * citizen, and runs existence queries for a specific exam, a microcephaly CID and vaccinations. It
 * then fills the common header and citizen fields and attaches forms chosen by care type and CBO.
 * Finally it reports the collected RNDS record types through rndsTransportService. Three of the
 * form builders are built in init from dao and headerTransportService; the rest are injected.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v210;

import br.gov.braretro.common.utils.ThriftSerialize;
import br.gov.braretro.common.utils.date.EsusDataUtil;
import br.gov.bradebex.esus.CidadaoService;
import br.gov.bradebex.esus.atendimento.prenatal.TipoPreNatal;
import br.gov.bradebex.esus.atendimento.puericultura.PuericulturaGestacaoCiapCidEnum;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v300.V300EsusPecFichaVacinacao;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.common.LotacaoHeaderTransportServiceImpl;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.common.RndsTransportService;
import br.gov.bradebex.esus.cds.transport.dto.common.UnicaLotacaoHeaderTransport;
import br.gov.bradebex.esus.cds.transport.generated.thrift.pec.EsusPecAtendimentoThrift;
import br.gov.bradebex.esus.cds.v422.transport.dto.pec.V422EsusPecAtendimentoTransport;
import br.gov.bradebex.esus.cds.v422.transport.generated.converter.V422EsusPecAtendimentoTransport2Thrift;
import br.gov.bradebex.esus.cds.v540.transport.dto.atendimentoindividual.V540FichaAtendimentoIndividualChildTransport;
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

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Lombok's RequiredArgsConstructor injects only the final fields, so the three non-final builders
 * below are not constructor parameters and stay null until init runs.
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class V210EsusPecAtendimentoEntity2ThriftConvertibleImpl {
	
    private final DAO dao;
    private final CidadaoService cidadaoService;
    private final CboServiceImpl cboService;
    private final RndsTransportService rndsTransportService;
    private final LotacaoHeaderTransportServiceImpl headerTransportService;

    private final V210EsusPecFichaAtendimentoIndividual atendIndividual;
    private final V210EsusPecFichaAtendimentoOdonto atendOdonto;
    private final V300EsusPecFichaVacinacao atendVacinacao;
    private final V210EsusPecFichaProcedimento atendProced;
    /**
     * Also supplies the Android home-care info for the eligibility branch, not only for home-care
     * records.
     */
    private V210EsusPecFichaAtendimentoDomiciliar atendDomiciliar;
    private V210EsusPecFichaAvaliacaoElegibilidade avaliacaoElegibilidade;
    private V210EsusPecFichaComplementarZikaMicrocefalia zikaMicrocefalia;

    // CBOs da equipe técnica de saúde bucal
    private Set<String> cboTecOdonto = Sets.newHashSet(
            "322405",
            "322415",
            "322425",
            "322430"
    );

    /**
     * Care types routed to the procedures branch. That branch is tested before the final else, so
     * an OBSERVACAO record is handled there and never reaches the final else.
     */
    private List<Long> atendProcedimentos = Arrays.asList(TipoAtendimentoProfissionalEnum.ATENDIMENTO_PROCEDIMENTO.getId(),
            TipoAtendimentoProfissionalEnum.OBSERVACAO.getId());
    
    /**
     * Runs after injection, so dao and headerTransportService are already set when these builders
     * are constructed.
     */
    @PostConstruct
    protected void init() {
        this.atendDomiciliar = new V210EsusPecFichaAtendimentoDomiciliar(dao, headerTransportService);
        this.avaliacaoElegibilidade = new V210EsusPecFichaAvaliacaoElegibilidade(dao, headerTransportService);
        this.zikaMicrocefalia = new V210EsusPecFichaComplementarZikaMicrocefalia(dao, headerTransportService);
    }

    /**
     * Because getTransport also updates the RNDS send registry, every call here has that side
     * effect before any bytes are produced. validate throws if the Thrift object lacks required
     * fields, so nothing is serialized in that case.
     */
    public byte[] getThrift(Long idDado) throws Exception {

        V422EsusPecAtendimentoTransport transport = getTransport(idDado);

        EsusPecAtendimentoThrift thrift = new V422EsusPecAtendimentoTransport2Thrift().convert(transport);
        thrift.validate();
        return ThriftSerialize.serializeBinaryProtocol(thrift);
    }

    /**
     * The care, atendimento and prontuário are loaded in a chain, each through the previous one's
     * id. The citizen may come back null, because getCidadao only logs a missing citizen. Branches
     * are tested in order and the first match wins, so at most one group of forms is built per
     * call.
     */
    public V422EsusPecAtendimentoTransport getTransport(Long idDado) throws T10Exception, Exception {

        AtendimentoProfissional atendimentoProfissionalJPA = dao.find(AtendimentoProfissional.class, idDado);
        Atendimento atendimentoJPA = dao.find(Atendimento.class, atendimentoProfissionalJPA.getAtendimento().getId());
        Prontuario prontuarioJPA = dao.find(Prontuario.class, atendimentoJPA.getProntuario().getId());
        Cidadao cidadao = getCidadao(prontuarioJPA.getCidadaoId());

        // True only when this care is the result care of a requested exam that has a specific exam
        // detail.
        JPAQuery<?> exameRequisitadoQuery = dao.queryFactory().from(QExameRequisitado.exameRequisitado)
                .where(QExameRequisitado.exameRequisitado.atendimentoProfissionalResultado().id.eq(idDado)
                        .and(QExameRequisitado.exameRequisitado.procedimentoExameDetalheEspecifico().isNotNull()));
        boolean temExameEspecifico = QueryDslUtils.wrap(exameRequisitadoQuery).exists();

        // True when this care's evaluation lists the microcephaly CID10. It is combined with the
        // exam query further down.
        JPAQuery<?> queryMicrocefalia = dao.queryFactory()
                .from(QEvolucaoAvaliacaoCiapCid.evolucaoAvaliacaoCiapCid)
                .where(QEvolucaoAvaliacaoCiapCid.evolucaoAvaliacaoCiapCid.atendimentoProfissional().id.eq(idDado)
                        .and(QEvolucaoAvaliacaoCiapCid.evolucaoAvaliacaoCiapCid.cid10().id.eq(PuericulturaGestacaoCiapCidEnum.CID10_MICROCEFALIA)));
        boolean temCidMicrocefalia = QueryDslUtils.wrap(queryMicrocefalia).exists();

        // Common header and citizen fields are filled before branching, so every branch only adds
        // forms to the same transport.
        V422EsusPecAtendimentoTransport transport = getESUSPECAtendimentoTransport(atendimentoProfissionalJPA, cidadao);

        Long tipoAtendProfId = atendimentoProfissionalJPA.getTipoAtendimentoProfissional().getId();
        Boolean isObservacao = tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.OBSERVACAO.getId());
        Boolean isEscutaInicial = tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.ESCUTA_INICIAL.getId());
        Boolean isVacinaRegistrada = checkVacinaRegistrada(atendimentoProfissionalJPA.getId());
        Lotacao lotacao = atendimentoProfissionalJPA.getLotacao();
        String cbo2002 = lotacao.getCbo().getCbo2002();
        Boolean isMedicoOdonto = cboService.verificarCboMedicoOdontologico(cbo2002);
        Boolean isCboEnsinoSuperior = cboService.verificarCboEnsinoSuperior(cbo2002);
        // Example: an ESCUTA_INICIAL care by a CBO found in cboTecOdonto, or by one that
        // cboService classes as medical/dental, is sent down the odontological branch even though
        // its type is not ATENDIMENTO_ODONTOLOGICO.
        Boolean isEscutaInicialOdonto = (isMedicoOdonto || cboTecOdonto.contains(cbo2002)) && isEscutaInicial;
        // The complementary microcephaly form needs both conditions, and it is only attached in
        // the final else branch.
        Boolean isMicrocefalia = temExameEspecifico && temCidMicrocefalia;
        
        // Collects RNDS record types for this care. It stays empty for home-care and eligibility
        // records and is still reported empty at the end.
        Set<TipoRegistroRndsEnum> tipoRegistroRndsSet = new HashSet<>();

        if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.ATENDIMENTO_ODONTOLOGICO.getId()) ||
                isEscutaInicialOdonto) {

            transport.setFichaAtendimentoOdontologico(atendOdonto.getAtendimentoOdontologico(atendimentoProfissionalJPA,
                    cidadao, isEscutaInicialOdonto));
            tipoRegistroRndsSet.add(TipoRegistroRndsEnum.PRESCRICAO_MEDICAMENTO);

            if (isVacinaRegistrada) {
                UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
                transport.setFichaVacinacao(atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA, cidadao,
                        unicaLotacaoHeaderTransport));
                tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
            }

        } else if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.ATENDIMENTO_DOMICILIAR.getId())) {
            
            // Home-care and eligibility forms require a citizen; this throws when the citizen is
            // null, while the other branches accept a null citizen.
            checkCidadaoFichaAd(atendimentoProfissionalJPA, cidadao);
            
            transport.setFichaAtendimentoDomiciliar(atendDomiciliar.getAtendimentoDomiciliar(atendimentoProfissionalJPA,
                    cidadao));
            transport.setAdAndroid(atendDomiciliar.getAdInfoAndroid(atendimentoProfissionalJPA));

        } else if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.AVALIACAO_ELEGIBILIDADE.getId())) {
            
            checkCidadaoFichaAd(atendimentoProfissionalJPA, cidadao);
            
            transport.setFichaAvaliacaoElegibilidade(avaliacaoElegibilidade.getFichaAvaliacao(atendimentoProfissionalJPA,
                    cidadao));
            // The Android info for eligibility records comes from the home-care builder.
            transport.setAdAndroid(atendDomiciliar.getAdInfoAndroid(atendimentoProfissionalJPA));
            
        } else if (atendProcedimentos.contains(tipoAtendProfId)) {

            // Uses the overload that takes a boolean flag, here true, instead of the list of CDS
            // procedure codes used in the final branch.
            transport.setFichaProcedimentos(atendProced.getProcedimentos(atendimentoProfissionalJPA, cidadao, true));

            if (isVacinaRegistrada) {
                UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
                transport.setFichaVacinacao(atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA, cidadao,
                        unicaLotacaoHeaderTransport));
                tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
            }

        } else if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.VACINACAO.getId()) &&
                atendimentoProfissionalJPA.getStRegistroHistorico()) {

            if (isVacinaRegistrada) {
                UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
                transport.setFichaVacinacao(atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA, cidadao,
                        unicaLotacaoHeaderTransport));
                tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
            }

        } else {

            // Example: an initial-listening care by a CBO without higher education skips the
            // individual form, but it still reaches the procedures form below because
            // isEscutaInicial is true.
            if (!isEscutaInicial && !isObservacao
                    || (isEscutaInicial && isCboEnsinoSuperior)) {

                transport.setFichaAtendimentoIndividual(atendIndividual.getAtendimentoIndividual(atendimentoProfissionalJPA,
                        cidadao, getTemGravidez(prontuarioJPA.getId(), atendimentoProfissionalJPA.getId())));

                tipoRegistroRndsSet.add(TipoRegistroRndsEnum.ATENDIMENTO_INDIVIDUAL);
                tipoRegistroRndsSet.add(TipoRegistroRndsEnum.PRESCRICAO_MEDICAMENTO);
            }
            
            // Procedure codes for this care. An empty list, with no initial listening, means no
            // procedures form is built.
            List<String> cdsProcedimentos = atendProced.getProcedimentosCdsProcedimentos(atendimentoProfissionalJPA);
                
            if ((isEscutaInicial || !cdsProcedimentos.isEmpty())) {
                
                // Takes the first child of the individual form, so when that form is set its list
                // is expected to have at least one entry.
                V540FichaAtendimentoIndividualChildTransport atendInd = transport.getFichaAtendimentoIndividual() != null ? 
                        (V540FichaAtendimentoIndividualChildTransport) transport.getFichaAtendimentoIndividual()
                            .getAtendimentosIndividuais().get(0) : null;
                
                // False only when an individual child exists and already carries weight or height,
                // so the procedures form is told not to set them. With no individual form it is
                // true.
                boolean setPesoAltura = atendInd == null ||
                        (atendInd != null && atendInd.getPesoAcompanhamentoNutricional() == null && atendInd.getAlturaAcompanhamentoNutricional() == null);
                       
                transport.setFichaProcedimentos(
                        atendProced.getProcedimentos(atendimentoProfissionalJPA, cidadao, cdsProcedimentos, setPesoAltura));
            }

            if (isVacinaRegistrada) {
                UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
                transport.setFichaVacinacao(atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA, cidadao,
                        unicaLotacaoHeaderTransport));
                tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
            }

            if (isMicrocefalia) {
                transport.setFichaComplementarZikaMicrocefalia(zikaMicrocefalia
                		.getFichaComplementarZikaMicrocefalia(
                				atendimentoProfissionalJPA, cidadao));
            }
        }
        
        // Called for every branch once the transport is complete, keyed by the care's uuid, even
        // when the set is empty.
        rndsTransportService.updateRegistroEnvioRnds(atendimentoProfissionalJPA.getUuid(), tipoRegistroRndsSet);

        return transport;
    }

    /**
     * Throws a plain Exception whose message carries the care uuid, which aborts getTransport
     * before any home-care form is built.
     */
    private void checkCidadaoFichaAd(AtendimentoProfissional atendimentoProfissionalJPA, Cidadao cidadao) throws Exception {
        if (cidadao == null) {
            throw new Exception("cidadao nulo - atendimento uuid: " + atendimentoProfissionalJPA.getUuid());
        }
    }

    /**
     * Decides pregnancy from the latest evolution of the prontuário's problems coded
     * TipoPreNatal.CIAP_W78, restricted to evolutions whose care id is less than or equal to
     * idAtendProf. It returns true only if that latest evolution is ATIVO. Example: evolutions 10
     * (ATIVO) and 15 (not ATIVO) qualify, so the max is 15 and the result is false.
     */
    private boolean getTemGravidez(Long idprontuarioJPA, Long idAtendProf) {

        QProblemaEvolucao problemaEvol = QProblemaEvolucao.problemaEvolucao;
        // Separate aliases keep the subquery's problem and evolution apart from the outer
        // problemaEvol.
        QProblema subProblema = new QProblema("subProblema");
        QProblemaEvolucao subProblemaEvol = new QProblemaEvolucao("subProblemaEvol");
        QCiap ciap = QCiap.ciap;

        // Joins problem and evolution by coUnicoProblema rather than by a foreign key, so every
        // evolution sharing the unique problem code is included.
        BooleanExpression where = subProblema.prontuario().id.eq(idprontuarioJPA)
                .and(subProblema.coUnicoProblema.eq(subProblemaEvol.coUnicoProblema))
                .and(ciap.codigoCiap.eq(TipoPreNatal.CIAP_W78))
                .and(subProblemaEvol.atendimentoProfissional().id.loe(idAtendProf));

        // With no matching rows the max is null, the outer equality matches nothing, and the
        // method returns false.
        JPAQuery<Long> maxIdProblemaEvolucao = dao
                .queryFactory()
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
     * Builds the part of the transport shared by all branches. The header comes from the care's
     * lotação, and the citizen fields are set only when a citizen was found.
     */
    private V422EsusPecAtendimentoTransport getESUSPECAtendimentoTransport(AtendimentoProfissional atendimentoProfissionalJPA,
                                                                           Cidadao cidadao) {

        V422EsusPecAtendimentoTransport transport = new V422EsusPecAtendimentoTransport();

        UnicaLotacaoHeaderTransport lotacaoHeaderTransport = getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
        transport.setHeader(lotacaoHeaderTransport);

        if (cidadao != null) {
            transport.setCnsCidadao(cidadao.getCns());
            transport.setCpfCidadao(cidadao.getCpf());
            // The birth date goes through EsusDataUtil.getMiddayDate before it is stored.
            transport.setDtNascimentoCidadao(EsusDataUtil.getMiddayDate(cidadao.getDataNascimento()));
            transport.setNomeCidadao(cidadao.getNome());
            // Sex is derived from the citizen's sex together with the gender identity, through the
            // helper.
            transport.setSexoCidadao(SexoByIdentidadeGeneroHelper.getSexoId(cidadao.getSexo(), cidadao.getIdentidadeGeneroDbEnum()));

            // Birth place is optional, so the IBGE code is left unset when it is absent.
            if (cidadao.getLocalidadeNascimento() != null) {
	            transport.setIbgeNascimento(cidadao.getLocalidadeNascimento().getIbge());
			}
            transport.setNomeMaeCidadao(cidadao.getNomeMae());
        }

        transport.setUuidAtendimento(atendimentoProfissionalJPA.getAtendimento().getUuid());
        transport.setUuidAtendimentoProfissional(atendimentoProfissionalJPA.getUuid());
        transport.setCiapsCids(getCiapsCids(atendimentoProfissionalJPA.getId()));

        // The type id stays unset when the care has no type, although getTransport itself reads
        // that type without this check.
        if (atendimentoProfissionalJPA.getTipoAtendimentoProfissional() != null) {
            transport.setTipoAtendProfId(atendimentoProfissionalJPA.getTipoAtendimentoProfissional().getId());
        }

        return transport;
    }

    /**
     * Looks up the evaluation using the care id as its key. It returns an empty list when there is
     * no evaluation or no entries. Each entry may end up with only a CIAP code, only a CID code,
     * or neither.
     */
    private List<CiapCidTransport> getCiapsCids(Long atendProfId) {
        EvolucaoAvaliacao avaliacao = dao.find(EvolucaoAvaliacao.class, atendProfId);

        List<CiapCidTransport> ciapsCids = new ArrayList<>();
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
     * Logs and returns null instead of throwing, so callers must cope with a missing citizen.
     */
    private Cidadao getCidadao(Long id) throws T10Exception {
        Cidadao cidadao = cidadaoService.getCidadaoById(id);
        if (cidadao == null) {
            log.error("Erro ao carregar o cidadao com id ["+id+"]");
            return null;
        }
        return cidadao;
    }

    /**
     * Used both for the common header and for each vaccination form, so each call fetches a header
     * through the service.
     */
    private UnicaLotacaoHeaderTransport getUnicaLotacaoHeaderTransport(AtendimentoProfissional atendimentoProfissional) {
        return headerTransportService.getUnicaLotacaoHeaderTransport(atendimentoProfissional);
    }

    /**
     * True when at least one vaccination row points to the given care. It selects only ids, since
     * only existence matters.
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
     * True when the care with this id has a food-consumption marker linked.
     */
    private Boolean checkFichaConsumoAlimentarRegistrado(Long atendProfId) {
        return QueryDslUtils.wrap(dao.queryFactory()
                .select(QAtendimentoProfissional.atendimentoProfissional.id)
                .from(QAtendimentoProfissional.atendimentoProfissional)
                .where(QAtendimentoProfissional.atendimentoProfissional.id.eq(atendProfId))
                .where(QAtendimentoProfissional.atendimentoProfissional.marcadorConsumoAlimentar().id.isNotNull()))
                .exists();
    }
}
