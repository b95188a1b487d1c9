/*
 * Builds the exchange record for one professional attendance and can serialize it to Thrift
 * binary. getTransport loads the attendance, its parent attendance, its medical record and the
 * citizen, and fills the shared header and citizen fields. It then picks a single branch by the
 * attendance type id and attaches the matching sheets (dental, home care, eligibility, procedures,
 * vaccination, individual, microcephaly complement), each made by a sheet builder. While branching
 * it collects RNDS register types and passes them with the attendance uuid to the RNDS service
 * before returning. getThrift reuses getTransport, then converts, validates and serializes the
 * result.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v423;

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
import br.gov.bradebex.esus.cds.v440.transport.dto.pec.V440EsusPecAtendimentoTransport;
import br.gov.bradebex.esus.cds.v440.transport.generated.converter.V440EsusPecAtendimentoTransport2Thrift;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Classe para converter dados do AtendimentoProfissional para a forma Thrift
 *
 */
@Component
public class V423EsusPecAtendimentoEntity2ThriftConvertibleImpl {

	private static final Logger log = LoggerFactory.getLogger(V423EsusPecAtendimentoEntity2ThriftConvertibleImpl.class);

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
	 * These builders are not injected: init creates them from dao and headerTransportService, so
	 * they stay null until the container runs the PostConstruct hook. The home-care, eligibility
	 * and microcephaly paths of getTransport rely on that.
	 */
	private V210EsusPecFichaAtendimentoDomiciliar atendDomiciliar;
	private V210EsusPecFichaAvaliacaoElegibilidade avaliacaoElegibilidade;
	private V210EsusPecFichaComplementarZikaMicrocefalia zikaMicrocefalia;

	/**
	 * CBO 2002 codes that, like those accepted by cboService.verificarCboMedicoOdontologico, turn
	 * an initial listening into a dental initial listening.
	 */
	private Set<String> cboTecOdonto = Sets.newHashSet("322405", "322415", "322425", "322430");
	/**
	 * Type ids sent to the procedure-sheet branch. Observation is listed here, so observation
	 * attendances never reach the final else branch.
	 */
	private List<Long> atendProcedimentos = Arrays.asList(TipoAtendimentoProfissionalEnum.ATENDIMENTO_PROCEDIMENTO.getId(),
			TipoAtendimentoProfissionalEnum.OBSERVACAO.getId()
	);

	@PostConstruct
	protected void init() {
		// Runs after constructor injection, so dao and headerTransportService are already set when
		// these builders receive them.
		atendDomiciliar = new V210EsusPecFichaAtendimentoDomiciliar(dao, headerTransportService);
		avaliacaoElegibilidade = new V210EsusPecFichaAvaliacaoElegibilidade(dao, headerTransportService);
		zikaMicrocefalia = new V210EsusPecFichaComplementarZikaMicrocefalia(dao, headerTransportService);
	}

	/**
	 * Also triggers the RNDS registry update that getTransport performs. Thrift validate() throws
	 * when required fields are unset, so an incomplete record is never serialized.
	 */
	public byte[] getThrift(Long idDado) throws Exception {
		V440EsusPecAtendimentoTransport transport = getTransport(idDado);

		EsusPecAtendimentoThrift thrift = new V440EsusPecAtendimentoTransport2Thrift().convert(transport);
		thrift.validate();

		return ThriftSerialize.serializeBinaryProtocol(thrift);
	}

	/**
	 * The lookup chain assumes that the attendance, its parent attendance and its medical record
	 * all exist. The two existence queries and the vaccination check run before branching,
	 * whichever branch is taken.
	 */
	public V440EsusPecAtendimentoTransport getTransport(Long idDado) throws T10Exception, Exception {
		AtendimentoProfissional atendimentoProfissionalJPA = dao.find(AtendimentoProfissional.class, idDado);
		Atendimento atendimentoJPA = dao.find(Atendimento.class, atendimentoProfissionalJPA.getAtendimento().getId());
		Prontuario prontuarioJPA = dao.find(Prontuario.class, atendimentoJPA.getProntuario().getId());

		// May be null: getCidadao logs and returns null. Only the home-care and eligibility
		// branches reject a null citizen, while the other branches pass it on.
		Cidadao cidadao = getCidadao(prontuarioJPA.getCidadaoId());

		// True when an exam requested with this attendance as the result attendance has a specific
		// exam detail.
		JPAQuery<?> exameRequisitadoQuery = dao.queryFactory().from(QExameRequisitado.exameRequisitado).where(
			QExameRequisitado.exameRequisitado.atendimentoProfissionalResultado().id.eq(idDado)
			.and(QExameRequisitado.exameRequisitado.procedimentoExameDetalheEspecifico().isNotNull()));
		boolean temExameEspecifico = QueryDslUtils.wrap(exameRequisitadoQuery).exists();

		// True when this attendance recorded the CID10 that PuericulturaGestacaoCiapCidEnum gives
		// for microcephaly.
		JPAQuery<?> queryMicrocefalia = dao.queryFactory().from(QEvolucaoAvaliacaoCiapCid.evolucaoAvaliacaoCiapCid).where(
			QEvolucaoAvaliacaoCiapCid.evolucaoAvaliacaoCiapCid.atendimentoProfissional().id.eq(idDado).and(
			QEvolucaoAvaliacaoCiapCid.evolucaoAvaliacaoCiapCid.cid10().id.eq(PuericulturaGestacaoCiapCidEnum.CID10_MICROCEFALIA)));
		boolean temCidMicrocefalia = QueryDslUtils.wrap(queryMicrocefalia).exists();

		// The common fields are built first, so each branch below only adds sheets.
		V440EsusPecAtendimentoTransport transport = getESUSPECAtendimentoTransport(atendimentoProfissionalJPA, cidadao);

		Long tipoAtendProfId = atendimentoProfissionalJPA.getTipoAtendimentoProfissional().getId();

		Boolean isObservacao = tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.OBSERVACAO.getId());
		Boolean isEscutaInicial = tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.ESCUTA_INICIAL.getId());
		Boolean isVacinaRegistrada = checkVacinaRegistrada(atendimentoProfissionalJPA.getId());

		Lotacao lotacao = atendimentoProfissionalJPA.getLotacao();
		String cbo2002 = lotacao.getCbo().getCbo2002();
		Boolean isMedicoOdonto = cboService.verificarCboMedicoOdontologico(cbo2002);
		Boolean isCboEnsinoSuperior = cboService.verificarCboEnsinoSuperior(cbo2002);
		// Example: CBO "322405" with type ESCUTA_INICIAL gives true, so the record goes to the
		// dental branch. The same CBO with another type gives false.
		Boolean isEscutaInicialOdonto = (isMedicoOdonto || cboTecOdonto.contains(cbo2002)) && isEscutaInicial;
		// The microcephaly complement needs both a specific exam and the CID. Either one alone is
		// not enough.
		Boolean isMicrocefalia = temExameEspecifico && temCidMicrocefalia;

		// Stays empty for home care and eligibility. It also stays empty for procedure/observation
		// and historical vaccination when no vaccine is registered. It is still sent to the RNDS
		// service in those cases.
		Set<TipoRegistroRndsEnum> tipoRegistroRndsSet = new HashSet<>();

		// Odontológico ou escuta inicial odontológica
		if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.ATENDIMENTO_ODONTOLOGICO.getId()) || isEscutaInicialOdonto) {
			// A dental initial listening is caught here, so it never reaches the
			// individual-attendance branch. The flag tells the builder which of the two kinds it
			// is.
			transport.setFichaAtendimentoOdontologico(atendOdonto.getAtendimentoOdontologico(
				atendimentoProfissionalJPA, cidadao, isEscutaInicialOdonto));
			tipoRegistroRndsSet.add(TipoRegistroRndsEnum.PRESCRICAO_MEDICAMENTO);

			// Only true when a vaccination row references this attendance.
			if (isVacinaRegistrada) {
				UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = this.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
				transport.setFichaVacinacao(atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA, cidadao, unicaLotacaoHeaderTransport));
				tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
			}
		}

		// Atendimento domiciliar
		else if(tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.ATENDIMENTO_DOMICILIAR.getId())) {
			// Throws before any sheet is built when the citizen could not be loaded.
			this.checkCidadaoFichaAd(atendimentoProfissionalJPA, cidadao);
			transport.setFichaAtendimentoDomiciliar(atendDomiciliar.getAtendimentoDomiciliar(atendimentoProfissionalJPA, cidadao));
			// Home-care info for the Android client comes from the home-care builder.
			transport.setAdAndroid(atendDomiciliar.getAdInfoAndroid(atendimentoProfissionalJPA));

		}

		// Avaliação de elegibilidade
		else if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.AVALIACAO_ELEGIBILIDADE.getId())) {
			this.checkCidadaoFichaAd(atendimentoProfissionalJPA, cidadao);
			transport.setFichaAvaliacaoElegibilidade(avaliacaoElegibilidade.getFichaAvaliacao(atendimentoProfissionalJPA, cidadao));
			// The eligibility branch reuses the home-care builder for the Android info.
			transport.setAdAndroid(atendDomiciliar.getAdInfoAndroid(atendimentoProfissionalJPA));

		}

		// Procedimento | Observação
		else if (atendProcedimentos.contains(tipoAtendProfId)) {
			// This branch adds no RNDS type other than VACINA.
			transport.setFichaProcedimentos(atendProced.getProcedimentos(atendimentoProfissionalJPA, cidadao, true));
			if (isVacinaRegistrada) {
				UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = this.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
				transport.setFichaVacinacao(atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA, cidadao, unicaLotacaoHeaderTransport));
				tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
			}

		}

		// Vacinação em registro histórico
		else if(tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.VACINACAO.getId()) &&
				atendimentoProfissionalJPA.getStRegistroHistorico()) {
				// Reached only when the historical-record flag is set. A non-historical
				// vaccination type falls through to the else branch below.
				if(isVacinaRegistrada){
					UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = this.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
					transport.setFichaVacinacao(atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA, cidadao, unicaLotacaoHeaderTransport));
					tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
				}
		}
		else {
			/**
			 * Atendimento individual são todos os outros exceto os acima	
			 */
			if (((!isEscutaInicial && !isObservacao) ||
			(isEscutaInicial && isCboEnsinoSuperior))) {
				// The individual sheet covers every type except initial listening and observation.
				// It also covers an initial listening by a higher-education CBO. Example: an
				// initial listening by another CBO gets no individual sheet here, but it still
				// gets a procedure sheet below.
				transport.setFichaAtendimentoIndividual(atendIndividual.getAtendimentoIndividual(
					atendimentoProfissionalJPA, cidadao, getTemGravidez(prontuarioJPA.getId(), atendimentoProfissionalJPA.getId())));
				tipoRegistroRndsSet.add(TipoRegistroRndsEnum.ATENDIMENTO_INDIVIDUAL);
				tipoRegistroRndsSet.add(TipoRegistroRndsEnum.PRESCRICAO_MEDICAMENTO);
			}

			List<String> cdsProcedimentos = this.atendProced.getProcedimentosCdsProcedimentos(atendimentoProfissionalJPA);
			// A procedure sheet is added for any initial listening, or when any CDS procedure
			// codes exist, even alongside an individual sheet.
			if (isEscutaInicial || !cdsProcedimentos.isEmpty()) {
				// Takes the first individual attendance and casts it. This assumes that, when the
				// individual sheet is set, the builder has filled the list with at least one V540
				// child transport.
				V540FichaAtendimentoIndividualChildTransport atendInd = transport.getFichaAtendimentoIndividual() != null ?
					(V540FichaAtendimentoIndividualChildTransport) transport.getFichaAtendimentoIndividual().getAtendimentosIndividuais().get(0) : null;
				// Weight and height go on the procedure sheet only when the individual sheet
				// carries neither. Example: weight 70 with no height gives false, so they are not
				// repeated.
				boolean setPesoAltura = atendInd == null || (atendInd.getPesoAcompanhamentoNutricional() == null
					&& atendInd.getAlturaAcompanhamentoNutricional() == null);
				transport.setFichaProcedimentos(atendProced.getProcedimentos(atendimentoProfissionalJPA, cidadao, cdsProcedimentos, setPesoAltura));
			}

			if (isVacinaRegistrada) {
				UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = this.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
				transport.setFichaVacinacao(atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA, cidadao, unicaLotacaoHeaderTransport));
				tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
			}

			if (isMicrocefalia) {
				transport.setFichaComplementarZikaMicrocefalia(
						zikaMicrocefalia.getFichaComplementarZikaMicrocefalia(atendimentoProfissionalJPA, cidadao));
			}
		}
		// Runs on every branch that completes, with the collected set, which may be empty. A
		// branch that throws skips it.
		rndsTransportService.updateRegistroEnvioRnds(atendimentoProfissionalJPA.getUuid(), tipoRegistroRndsSet);
		return transport;
	}

	/**
	 * Used only by the home-care and eligibility branches. It fails with a generic Exception that
	 * names the attendance uuid.
	 */
	private void checkCidadaoFichaAd(AtendimentoProfissional atendimentoProfissionalJPA, Cidadao cidadao) throws Exception {
		if(cidadao == null){
			throw new Exception("cidadao nulo - atendimento uuid: " + atendimentoProfissionalJPA.getUuid());
		}
	}

	/**
	 * Finds the newest (highest id) problem evolution in this medical record whose problem has
	 * CIAP W78 and whose attendance id is at most idAtendProf. It returns true only if that
	 * evolution is ACTIVE. Example: evolution 10 is active at attendance 5 and evolution 14 is
	 * resolved at attendance 8. Asking at attendance 6 picks 10 and gives true; asking at
	 * attendance 9 picks 14 and gives false. With no match the max is null, no row equals it, and
	 * the result is false.
	 */
	private boolean getTemGravidez(Long idprontuarioJPA, Long idAtendProf) {
		QProblemaEvolucao problemaEvol = QProblemaEvolucao.problemaEvolucao;
		QProblema subProblema = new QProblema("subProblema");
		QProblemaEvolucao subProblemaEvol = new QProblemaEvolucao("subProblemaEvol");
		QCiap ciap = QCiap.ciap;

		// Links each sub-problem to its evolutions through the shared coUnicoProblema, not a
		// foreign key.
		BooleanExpression where = subProblema.prontuario().id.eq(idprontuarioJPA)
			.and(subProblema.coUnicoProblema.eq(subProblemaEvol.coUnicoProblema))
			.and(ciap.codigoCiap.eq(TipoPreNatal.CIAP_W78))
			.and(subProblemaEvol.atendimentoProfissional().id.loe(idAtendProf));

		JPAQuery<Long> maxIdProblemaEvolucao = dao.queryFactory()
			.select(subProblemaEvol.id.max())
			.from(subProblema, subProblemaEvol)
			.join(subProblema.ciap(), ciap)
			.where(where);

		JPAQuery<?> query = dao.queryFactory().from(problemaEvol).where(problemaEvol.id.eq(maxIdProblemaEvolucao)
				.and(problemaEvol.situacao.eq(SituacaoProblemaEnum.ATIVO)));

		return QueryDslUtils.wrap(query).exists();
	}

	/**
	 * Fills only fields common to every attendance type. The type-specific sheets are added by the
	 * caller.
	 */
	private V440EsusPecAtendimentoTransport getESUSPECAtendimentoTransport(
		AtendimentoProfissional atendimentoProfissionalJPA, Cidadao cidadao) {

		V440EsusPecAtendimentoTransport transport = new V440EsusPecAtendimentoTransport();

		UnicaLotacaoHeaderTransport lotacaoHeaderTransport = getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);

		transport.setHeader(lotacaoHeaderTransport);

		// With a null citizen, all citizen fields stay unset and the header, uuids and CIAP/CID
		// list are still filled.
		if (cidadao != null) {
			transport.setCnsCidadao(cidadao.getCns());
			transport.setCpfCidadao(cidadao.getCpf());

			transport.setDtNascimentoCidadao(EsusDataUtil.getMiddayDate(cidadao.getDataNascimento()));

			transport.setNomeCidadao(cidadao.getNome());
			// The sex sent is derived from both the registered sex and the gender identity.
			transport.setSexoCidadao(SexoByIdentidadeGeneroHelper.getSexoId(cidadao.getSexo(), cidadao.getIdentidadeGeneroDbEnum()));
			if (cidadao.getLocalidadeNascimento() != null) {
				transport.setIbgeNascimento(cidadao.getLocalidadeNascimento().getIbge());
			}
			transport.setNomeMaeCidadao(cidadao.getNomeMae());
		}

		transport.setUuidAtendimento(atendimentoProfissionalJPA.getAtendimento().getUuid());
		transport.setUuidAtendimentoProfissional(atendimentoProfissionalJPA.getUuid());
		transport.setCiapsCids(getCiapsCids(atendimentoProfissionalJPA.getId()));

		if (atendimentoProfissionalJPA.getTipoAtendimentoProfissional() != null) {
			transport.setTipoAtendProfId(atendimentoProfissionalJPA.getTipoAtendimentoProfissional().getId());
		}

		return transport;
	}

	private List<CiapCidTransport> getCiapsCids(Long atendProfId) {
		// The evaluation is looked up with the attendance id as its key. When there is none, or it
		// has no codes, the result is an empty list rather than null.
		EvolucaoAvaliacao avaliacao = dao.find(EvolucaoAvaliacao.class, atendProfId);
		List<CiapCidTransport> ciapsCids = new ArrayList<>();

		if (avaliacao != null && avaliacao.getCiapsCids() != null) {
			for (EvolucaoAvaliacaoCiapCid atCiapCid : avaliacao.getCiapsCids()) {
				CiapCidTransport transport = new CiapCidTransport();
				// An entry may carry a CIAP, a CID, both or neither. Each source row still yields
				// one transport.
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
	 * Retorna o cidadão
	 *
	 * @param id
	 * @return
	 * @throws T10Exception
	 */
	private Cidadao getCidadao(Long id) throws T10Exception {
		// Does not throw on a missing citizen. It logs and returns null, and callers must handle
		// that.
		Cidadao cidadao = cidadaoService.getCidadaoById(id);
		if (cidadao == null) {
			log.error("Erro ao carregar o cidadao com id [" + id + "]");
			return null;
		}
		return cidadao;
	}

	/**
	 * Cabeçalho com a lotação do atendimento profissional
	 */
	private UnicaLotacaoHeaderTransport getUnicaLotacaoHeaderTransport(AtendimentoProfissional atendimentoProfissional) {
		return headerTransportService.getUnicaLotacaoHeaderTransport(atendimentoProfissional);
	}

	/**
	 * True when at least one vaccination row points at this attendance.
	 */
	private boolean checkVacinaRegistrada(Long atendimentoId) {
		QVacinacao qVacinacao = QVacinacao.vacinacao;
		return QueryDslUtils.wrap(dao.queryFactory().select(qVacinacao.id).from(qVacinacao)
			.where(qVacinacao.atendProf().id.eq(atendimentoId))).exists();

	}

	/**
	 * True when this attendance has a food-consumption marker set.
	 */
	private Boolean checkFichaConsumoAlimentarRegistrado(Long atendProfId) {
		return QueryDslUtils.wrap(dao.queryFactory().select(QAtendimentoProfissional.atendimentoProfissional.id)
			.from(QAtendimentoProfissional.atendimentoProfissional)
			.where(QAtendimentoProfissional.atendimentoProfissional.id.eq(atendProfId))
			.where(QAtendimentoProfissional.atendimentoProfissional.marcadorConsumoAlimentar().id.isNotNull())
		).exists();
	}

	/**
	 * Receives the injected collaborators. The other three sheet builders are created later in
	 * init.
	 */
	public V423EsusPecAtendimentoEntity2ThriftConvertibleImpl(
			final DAO dao,
			final CidadaoService cidadaoService,
			final CboServiceImpl cboService, final RndsTransportService rndsTransportService,
			final LotacaoHeaderTransportServiceImpl headerTransportService,
			final V210EsusPecFichaAtendimentoIndividual atendIndividual,
			final V210EsusPecFichaAtendimentoOdonto atendOdonto,
			final V300EsusPecFichaVacinacao atendVacinacao,
			final V210EsusPecFichaProcedimento atendProced) {
		this.dao = dao;
		this.cidadaoService = cidadaoService;
		this.cboService = cboService;
		this.rndsTransportService = rndsTransportService;
		this.headerTransportService = headerTransportService;
		this.atendIndividual = atendIndividual;
		this.atendOdonto = atendOdonto;
		this.atendVacinacao = atendVacinacao;
		this.atendProced = atendProced;
	}
}
