/*
 * Builds the export data for one professional attendance, looked up by id, as a V540 PEC
 * attendance transport, and can turn it into binary Thrift bytes. getTransport loads the
 * attendance, its parent attendance, the record and the citizen, and runs a few existence queries.
 * It then uses the attendance type and the professional's CBO to choose which forms to fill,
 * handing each form to an injected or init-built builder. It also reports the RNDS record types
 * that apply through rndsTransportService. Three builders are created in init from dao and
 * headerTransportService, so getTransport depends on init having run.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v500;

import br.gov.braretro.common.utils.ThriftSerialize;
import br.gov.braretro.common.utils.date.EsusDataUtil;
import br.gov.bradebex.esus.CidadaoService;
import br.gov.bradebex.esus.atendimento.prenatal.TipoPreNatal;
import br.gov.bradebex.esus.atendimento.puericultura.PuericulturaGestacaoCiapCidEnum;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v210.V210EsusPecFichaAtendimentoDomiciliar;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v210.V210EsusPecFichaAtendimentoIndividual;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v210.V210EsusPecFichaAtendimentoOdonto;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v210.V210EsusPecFichaAvaliacaoElegibilidade;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v210.V210EsusPecFichaComplementarZikaMicrocefalia;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v210.V210EsusPecFichaProcedimento;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v300.V300EsusPecFichaVacinacao;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.common.LotacaoHeaderTransportServiceImpl;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.common.RndsTransportService;
import br.gov.bradebex.esus.cds.transport.dto.common.UnicaLotacaoHeaderTransport;
import br.gov.bradebex.esus.cds.transport.generated.thrift.pec.EsusPecAtendimentoThrift;
import br.gov.bradebex.esus.cds.v540.transport.dto.atendimentoindividual.V540FichaAtendimentoIndividualChildTransport;
import br.gov.bradebex.esus.cds.v540.transport.dto.pec.V540EsusPecAtendimentoTransport;
import br.gov.bradebex.esus.cds.v540.transport.generated.converter.V540EsusPecAtendimentoTransport2Thrift;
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
 * Spring component whose final collaborators all arrive through the constructor at the end of the
 * class.
 */
@Component
public class V500EsusPecAtendimentoEntity2ThriftConvertibleImpl {

    private static final Logger log = LoggerFactory.getLogger(V500EsusPecAtendimentoEntity2ThriftConvertibleImpl.class);

    /**
     * Data access and lookup services used directly by the loading and query helpers below.
     */
    private final DAO dao;
    private final CidadaoService cidadaoService;
    private final CboServiceImpl cboService;

    /**
     * rndsTransportService receives the set of RNDS record types for each attendance;
     * headerTransportService builds the lotação header used by the base transport and the
     * vaccination forms.
     */
    private final RndsTransportService rndsTransportService;
    private final LotacaoHeaderTransportServiceImpl headerTransportService;

	/**
	 * Injected form builders; each fills one form section of the transport from the same
	 * attendance and citizen.
	 */
	private final V210EsusPecFichaAtendimentoIndividual atendIndividual;
	private final V210EsusPecFichaAtendimentoOdonto atendOdonto;
	private final V300EsusPecFichaVacinacao atendVacinacao;
	private final V500EsusPecFichaConsumoAlimentar atendConsumoAlimentar;
	private final V210EsusPecFichaProcedimento atendProced;

    /**
     * These are not final because init builds them after injection. Until init runs they are null,
     * and the home-care, eligibility and microcephaly branches of getTransport would fail.
     */
    private V210EsusPecFichaAtendimentoDomiciliar atendDomiciliar;
    private V210EsusPecFichaAvaliacaoElegibilidade avaliacaoElegibilidade;
    private V210EsusPecFichaComplementarZikaMicrocefalia zikaMicrocefalia;

    /**
     * CBO 2002 codes that, together with medical/dental CBOs, send an initial listening to the
     * dental form.
     */
    private Set<String> cboTecOdonto = Sets.newHashSet("322405", "322415", "322425", "322430");
    /**
     * Attendance type ids that go to the procedures-only branch; Arrays.asList gives a fixed-size
     * list that is only read here.
     */
    private List<Long> atendProcedimentos = Arrays.asList(TipoAtendimentoProfissionalEnum.ATENDIMENTO_PROCEDIMENTO.getId(), 
    														TipoAtendimentoProfissionalEnum.OBSERVACAO.getId());

    /**
     * Runs after constructor injection, so dao and headerTransportService are already set when the
     * builders receive them.
     */
    @PostConstruct
    protected void init() {
        atendDomiciliar = new V210EsusPecFichaAtendimentoDomiciliar(dao, headerTransportService);
        avaliacaoElegibilidade = new V210EsusPecFichaAvaliacaoElegibilidade(dao, headerTransportService);
        zikaMicrocefalia = new V210EsusPecFichaComplementarZikaMicrocefalia(dao, headerTransportService);
    }

    /**
     * Full pipeline: build the transport, convert it with the generated V540 converter, validate
     * it, then serialize with the Thrift binary protocol.
     */
    public byte[] getThrift(final Long idDado) throws Exception {
        final V540EsusPecAtendimentoTransport transport = getTransport(idDado);
        final EsusPecAtendimentoThrift thrift = new V540EsusPecAtendimentoTransport2Thrift().convert(transport);
        
        // Thrift validate throws when required fields are missing, so an incomplete transport
        // fails here instead of producing bytes.
        thrift.validate();

        return ThriftSerialize.serializeBinaryProtocol(thrift);
    }

    /**
     * Chooses the forms for the transport by attendance type. The first matching branch wins:
     * odontological, then home care, then eligibility evaluation, then procedure/observation, then
     * historical vaccination, and everything else falls to the default branch. The food
     * consumption form is added afterwards in any branch.
     */
    public V540EsusPecAtendimentoTransport getTransport(Long idDado) throws T10Exception, Exception {
		// The lookups are chained, so each one uses an id read from the entity before it and the
		// order cannot change.
		final AtendimentoProfissional atendimentoProfissionalJPA = dao.find(AtendimentoProfissional.class, idDado);
        final Atendimento atendimentoJPA = dao.find(Atendimento.class, atendimentoProfissionalJPA.getAtendimento().getId());
        final Prontuario prontuarioJPA = dao.find(Prontuario.class, atendimentoJPA.getProntuario().getId());
		
        // getCidadao can return null. The base transport then carries no citizen fields, and only
        // the home-care and eligibility branches reject it.
        final Cidadao cidadao = getCidadao(prontuarioJPA.getCidadaoId());

        final JPAQuery<?> exameRequisitadoQuery = dao.queryFactory().from(QExameRequisitado.exameRequisitado)
                .where(QExameRequisitado.exameRequisitado.atendimentoProfissionalResultado().id.eq(idDado)
                        .and(QExameRequisitado.exameRequisitado.procedimentoExameDetalheEspecifico().isNotNull()));

        boolean temExameEspecifico = QueryDslUtils.wrap(exameRequisitadoQuery).exists();

        // Checks whether this attendance's evaluation includes the microcephaly CID-10 constant.
        final JPAQuery<?> queryMicrocefalia = dao.queryFactory()
                .from(QEvolucaoAvaliacaoCiapCid.evolucaoAvaliacaoCiapCid)
                .where(QEvolucaoAvaliacaoCiapCid.evolucaoAvaliacaoCiapCid.atendimentoProfissional().id.eq(idDado)
                        .and(QEvolucaoAvaliacaoCiapCid.evolucaoAvaliacaoCiapCid.cid10().id
                                .eq(PuericulturaGestacaoCiapCidEnum.CID10_MICROCEFALIA)));

        boolean temCidMicrocefalia = QueryDslUtils.wrap(queryMicrocefalia).exists();

		final V540EsusPecAtendimentoTransport transport = getESUSPECAtendimentoTransport(atendimentoProfissionalJPA, cidadao);
        Long tipoAtendProfId = atendimentoProfissionalJPA.getTipoAtendimentoProfissional().getId();
        // equals is used on the Long id, so the comparison is by value, not by reference.
        Boolean isObservacao = tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.OBSERVACAO.getId());
        Boolean isEscutaInicial = tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.ESCUTA_INICIAL.getId());
        // Both flags are existence queries keyed on the attendance id. The vaccination flag is
        // read in several branches; the food consumption flag is read only after the branches.
        Boolean isVacinaRegistrada = checkVacinaRegistrada(atendimentoProfissionalJPA.getId());
        Boolean isConsumoAlimentarRegistrado = checkFichaConsumoAlimentarRegistrado(atendimentoProfissionalJPA.getId());
		
        final Lotacao lotacao = atendimentoProfissionalJPA.getLotacao();
        final String cbo2002 = lotacao.getCbo().getCbo2002();

        // Verifica se eh um CBO medico/odonto.
        Boolean isMedicoOdonto = cboService.verificarCboMedicoOdontologico(cbo2002);
        Boolean isCboEnsinoSuperior = cboService.verificarCboEnsinoSuperior(cbo2002);

        // Escuta inicial feita por CBO medico/odonto ou tecnico de odonto vai para a ficha odontologica.
        Boolean isEscutaInicialOdonto = (isMedicoOdonto || cboTecOdonto.contains(cbo2002)) && isEscutaInicial;
        // Both the specific exam and the microcephaly CID are needed for the complementary
        // Zika/microcephaly form.
        Boolean isMicrocefalia = temExameEspecifico && temCidMicrocefalia;
        Set<TipoRegistroRndsEnum> tipoRegistroRndsSet = new HashSet<>();
		
		// Odontological attendances and dental initial listenings share this branch; the flag
		// passed to the builder tells it which of the two cases it has.
		if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.ATENDIMENTO_ODONTOLOGICO.getId()) || isEscutaInicialOdonto) {
			transport.setFichaAtendimentoOdontologico(atendOdonto.getAtendimentoOdontologico(atendimentoProfissionalJPA, cidadao, isEscutaInicialOdonto));
            // Odontological attendances report prescriptions to RNDS but not the individual
            // attendance type.
            tipoRegistroRndsSet.add(TipoRegistroRndsEnum.PRESCRICAO_MEDICAMENTO);
            if (isVacinaRegistrada) {
                UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);

                transport.setFichaVacinacao(atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA, cidadao, unicaLotacaoHeaderTransport));
                tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
            }

		} else if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.ATENDIMENTO_DOMICILIAR.getId())) {
			// Home-care forms need a citizen, so a null citizen throws here instead of producing a
			// form without one.
			checkCidadaoFichaAd(atendimentoProfissionalJPA, cidadao);
            transport.setFichaAtendimentoDomiciliar(atendDomiciliar.getAtendimentoDomiciliar(atendimentoProfissionalJPA, cidadao));
            transport.setAdAndroid(atendDomiciliar.getAdInfoAndroid(atendimentoProfissionalJPA));
		} else if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.AVALIACAO_ELEGIBILIDADE.getId())) {
			checkCidadaoFichaAd(atendimentoProfissionalJPA, cidadao);
            transport.setFichaAvaliacaoElegibilidade(avaliacaoElegibilidade.getFichaAvaliacao(atendimentoProfissionalJPA, cidadao));
            // Eligibility evaluation reuses the home-care builder for its Android info. Neither
            // home-care branch adds RNDS types, so the set stays empty.
            transport.setAdAndroid(atendDomiciliar.getAdInfoAndroid(atendimentoProfissionalJPA));
        } else if (atendProcedimentos.contains(tipoAtendProfId)) {
			transport.setFichaProcedimentos(atendProced.getProcedimentos(atendimentoProfissionalJPA, cidadao, true));
            if (isVacinaRegistrada) {
                UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
                
                transport.setFichaVacinacao(atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA, cidadao, unicaLotacaoHeaderTransport));
                tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
			}
		} else if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.VACINACAO.getId()) && atendimentoProfissionalJPA.getStRegistroHistorico()) {
            if (isVacinaRegistrada) {
                UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);

                transport.setFichaVacinacao(atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA, cidadao, unicaLotacaoHeaderTransport));
                tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
			}
		} else {
			// Example: an initial listening by a higher-education CBO still gets the individual
			// form, while one by any other CBO gets only the procedures handling below.
			if ((!isEscutaInicial && !isObservacao) || (isEscutaInicial && isCboEnsinoSuperior)) {
	            // getTemGravidez tells the individual form whether the latest pregnancy problem
	            // evolution up to this attendance is active.
	            transport.setFichaAtendimentoIndividual(atendIndividual.getAtendimentoIndividual(atendimentoProfissionalJPA, cidadao, getTemGravidez(prontuarioJPA.getId(), atendimentoProfissionalJPA.getId())));
	            tipoRegistroRndsSet.add(TipoRegistroRndsEnum.ATENDIMENTO_INDIVIDUAL);
	            tipoRegistroRndsSet.add(TipoRegistroRndsEnum.PRESCRICAO_MEDICAMENTO);
			}

			// Procedure codes recorded for the attendance. A procedures form is built when there
			// are any, or always for an initial listening.
			List<String> cdsProcedimentos = atendProced.getProcedimentosCdsProcedimentos(atendimentoProfissionalJPA);
			if (isEscutaInicial || !cdsProcedimentos.isEmpty()) {
                // Only the first individual child is checked for weight and height; it is null
                // when no individual form was built above.
                V540FichaAtendimentoIndividualChildTransport atendInd = transport.getFichaAtendimentoIndividual() != null
                        ? (V540FichaAtendimentoIndividualChildTransport) transport.getFichaAtendimentoIndividual().getAtendimentosIndividuais().get(0) : null;

                // Weight and height go on the procedures form only when the individual form did
                // not already record them. Example: if the individual form has a weight, this is
                // false and they are not repeated.
                boolean setPesoAltura = (atendInd == null) || (atendInd.getPesoAcompanhamentoNutricional() == null
						&& atendInd.getAlturaAcompanhamentoNutricional() == null);

				transport.setFichaProcedimentos(atendProced.getProcedimentos(atendimentoProfissionalJPA, cidadao, cdsProcedimentos, setPesoAltura));
			}
            if (isVacinaRegistrada) {
                UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);

                transport.setFichaVacinacao(atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA, cidadao, unicaLotacaoHeaderTransport));
                tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
            }
            if(isMicrocefalia) {
                transport.setFichaComplementarZikaMicrocefalia(zikaMicrocefalia.getFichaComplementarZikaMicrocefalia(atendimentoProfissionalJPA, cidadao));
            }
        }

        // Records which RNDS record types apply to this attendance's uuid; the set is empty for
        // home-care and eligibility attendances.
        rndsTransportService.updateRegistroEnvioRnds(atendimentoProfissionalJPA.getUuid(), tipoRegistroRndsSet);

        // Boolean.TRUE.equals treats null as false.
        if(Boolean.TRUE.equals(isConsumoAlimentarRegistrado)) {
            transport.setFichaConsumoAlimentar(atendConsumoAlimentar.getFichaConsumoAlimentar(atendimentoProfissionalJPA, atendimentoJPA, cidadao));
        }
        return transport;
    }

    /**
     * Guards the home-care forms against a missing citizen, putting the attendance uuid in the
     * message.
     */
    private void checkCidadaoFichaAd(AtendimentoProfissional atendimentoProfissionalJPA, Cidadao cidadao) throws Exception{
		if (cidadao == null) {
            throw new Exception("cidadao nulo - atendimento uuid: " + atendimentoProfissionalJPA.getUuid());
		}
	}

    /**
     * The subquery takes the highest evolution id among problems in this record coded with
     * TipoPreNatal.CIAP_W78 whose evolution belongs to an attendance id at or below idAtendProf.
     * The outer query then checks that this evolution is ATIVO. Example: evolutions 40 (active,
     * attendance 100) and 41 (other status, attendance 120). For attendance 110 only 40 qualifies,
     * giving true; for 130 the latest is 41, giving false.
     */
    private boolean getTemGravidez(Long idprontuarioJPA, Long idAtendProf) {
        QProblemaEvolucao problemaEvol = QProblemaEvolucao.problemaEvolucao;
        QProblema subProblema = new QProblema("subProblema");
        QProblemaEvolucao subProblemaEvol = new QProblemaEvolucao("subProblemaEvol");
        QCiap ciap = QCiap.ciap;

        // Evolutions are linked to problems through coUnicoProblema rather than a join path, so
        // the two roots are listed together in from.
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
                .where(problemaEvol.id.eq(maxIdProblemaEvolucao).and(problemaEvol.situacao.eq(SituacaoProblemaEnum.ATIVO)));

        // When no evolution matches, the max subquery has no value and the equality fails, so the
        // result is false.
        return QueryDslUtils.wrap(query).exists();
    }

	/**
	 * Builds the common part of the transport: the lotação header, the citizen data when a citizen
	 * exists, the uuids, the CIAP/CID pairs and the attendance type id.
	 */
	private V540EsusPecAtendimentoTransport getESUSPECAtendimentoTransport(AtendimentoProfissional atendimentoProfissionalJPA, Cidadao cidadao) {
        final V540EsusPecAtendimentoTransport transport = new V540EsusPecAtendimentoTransport();

        UnicaLotacaoHeaderTransport lotacaoHeaderTransport = getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);

        transport.setHeader(lotacaoHeaderTransport);

        if (cidadao != null) {
            transport.setCnsCidadao(cidadao.getCns());
            transport.setCpfCidadao(cidadao.getCpf());
            transport.setDtNascimentoCidadao(EsusDataUtil.getMiddayDate(cidadao.getDataNascimento()));
            transport.setNomeCidadao(cidadao.getNome());

            // Sex is derived from both the recorded sex and the gender identity through the
            // helper.
            transport.setSexoCidadao(
                    SexoByIdentidadeGeneroHelper.getSexoId(cidadao.getSexo(), cidadao.getIdentidadeGeneroDbEnum()));

            if (cidadao.getLocalidadeNascimento() != null) {
                transport.setIbgeNascimento(cidadao.getLocalidadeNascimento().getIbge());
            }
            transport.setNomeMaeCidadao(cidadao.getNomeMae());
        }

        transport.setUuidAtendimento(atendimentoProfissionalJPA.getAtendimento().getUuid());
        transport.setUuidAtendimentoProfissional(atendimentoProfissionalJPA.getUuid());
        transport.setCiapsCids(getCiapsCids(atendimentoProfissionalJPA.getId()));

		// Unlike getTransport, this null-checks the type before reading its id.
		if (atendimentoProfissionalJPA.getTipoAtendimentoProfissional() != null) {
			transport.setTipoAtendProfId(atendimentoProfissionalJPA.getTipoAtendimentoProfissional().getId());
		}

		return transport;
	}

	/**
	 * Maps the evaluation's CIAP/CID pairs to transports; the evaluation is looked up using the
	 * attendance id as its key.
	 */
	private List<CiapCidTransport> getCiapsCids(Long atendProfId) {
        EvolucaoAvaliacao avaliacao = dao.find(EvolucaoAvaliacao.class, atendProfId);
        final List<CiapCidTransport> ciapsCids = new ArrayList<>();

		// No evaluation, or no pairs, yields an empty list rather than null.
		if (avaliacao != null && avaliacao.getCiapsCids() != null) {
			for (EvolucaoAvaliacaoCiapCid atCiapCid : avaliacao.getCiapsCids()) {
				CiapCidTransport transport = new CiapCidTransport();

				// An entry may have only a CIAP or only a CID; the missing side stays unset on the
				// transport.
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
     * Logs and returns null instead of throwing, leaving getTransport to decide whether a citizen
     * is required.
     */
    private Cidadao getCidadao(Long id) throws T10Exception {
        Cidadao cidadao = cidadaoService.getCidadaoById(id);

        if (cidadao == null) {
            log.error("Erro ao carregar o cidadao com id [" + id + "]");
            return null;
		}
        return cidadao;
	}

    private UnicaLotacaoHeaderTransport getUnicaLotacaoHeaderTransport(AtendimentoProfissional atendimentoProfissional) {
        return headerTransportService.getUnicaLotacaoHeaderTransport(atendimentoProfissional);
    }

    /**
     * True when at least one vaccination row points to this attendance.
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
     * The two where calls are combined with AND. The result is true when the attendance itself has
     * a food consumption marker set.
     */
    private Boolean checkFichaConsumoAlimentarRegistrado(Long atendProfId) {
        return QueryDslUtils.wrap(dao.queryFactory()
                .select(QAtendimentoProfissional.atendimentoProfissional.id)
                .from(QAtendimentoProfissional.atendimentoProfissional)
                .where(QAtendimentoProfissional.atendimentoProfissional.id.eq(atendProfId))
                .where(QAtendimentoProfissional.atendimentoProfissional.marcadorConsumoAlimentar().id.isNotNull()))
                .exists();
    }

    /**
     * Receives all final collaborators; the remaining three builders are created in init.
     */
    public V500EsusPecAtendimentoEntity2ThriftConvertibleImpl(final DAO dao,
			final CidadaoService cidadaoService, final CboServiceImpl cboService, final RndsTransportService rndsTransportService,
            final LotacaoHeaderTransportServiceImpl headerTransportService,
            final V210EsusPecFichaAtendimentoIndividual atendIndividual,
            final V210EsusPecFichaAtendimentoOdonto atendOdonto,
            final V300EsusPecFichaVacinacao atendVacinacao,
            final V500EsusPecFichaConsumoAlimentar atendConsumoAlimentar,
			final V210EsusPecFichaProcedimento atendProced) {
		this.dao = dao;
		this.cidadaoService = cidadaoService;
		this.cboService = cboService;

        this.rndsTransportService = rndsTransportService;
        this.headerTransportService = headerTransportService;

		this.atendIndividual = atendIndividual;
		this.atendOdonto = atendOdonto;
		this.atendVacinacao = atendVacinacao;
		this.atendConsumoAlimentar = atendConsumoAlimentar;
		this.atendProced = atendProced;
	}

}
