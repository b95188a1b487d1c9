/*
 * Builds, for one professional attendance id, the PEC attendance transport and its binary Thrift
 * form. getTransport loads the professional attendance, its parent attendance, the record and the
 * citizen, then fills a common header and citizen part. It then picks, by attendance type and a
 * few existence checks, which forms to attach, handing each to a form builder held in a field.
 * Along the way it collects RNDS register types in a set and passes them to the RNDS service, and
 * it adds the food consumption form last. getThrift converts that transport with the v611
 * converter, validates it and serializes it.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v611;

import static br.gov.bradebex.esus.model.res.exame.q4.QExameRequisitado.exameRequisitado;
import static br.gov.bradebex.esus.model.res.q4.QEvolucaoAvaliacaoCiapCid.evolucaoAvaliacaoCiapCid;

import br.gov.braretro.common.utils.ThriftSerialize;
import br.gov.braretro.common.utils.date.EsusDataUtil;
import br.gov.bradebex.esus.CidadaoService;
import br.gov.bradebex.esus.atendimento.prenatal.TipoPreNatal;
import br.gov.bradebex.esus.atendimento.puericultura.PuericulturaGestacaoCiapCidEnum;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v300.V300EsusPecFichaVacinacao;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v500.V500EsusPecFichaConsumoAlimentar;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v550.V550EsusPecFichaAtendimentoDomiciliar;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v550.V550EsusPecFichaAvaliacaoElegibilidade;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v550.V550EsusPecFichaComplementarZikaMicrocefalia;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.common.LotacaoHeaderTransportServiceImpl;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.common.RndsTransportService;
import br.gov.bradebex.esus.cds.transport.dto.common.UnicaLotacaoHeaderTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.VariasLotacoesHeaderTransport;
import br.gov.bradebex.esus.cds.transport.generated.thrift.pec.EsusPecAtendimentoThrift;
import br.gov.bradebex.esus.cds.v611.transport.dto.pec.V611EsusPecAtendimentoTransport;
import br.gov.bradebex.esus.cds.v611.transport.generated.converter.V611EsusPecAtendimentoTransport2Thrift;
import br.gov.bradebex.esus.cds.vcurrent.transport.dto.pec.CiapCidTransport;
import br.gov.bradebex.esus.enums.TipoAtendimentoProfissionalEnum;
import br.gov.bradebex.esus.helper.SexoByIdentidadeGeneroHelper;
import br.gov.bradebex.esus.model.res.Atendimento;
import br.gov.bradebex.esus.model.res.AtendimentoProfissional;
import br.gov.bradebex.esus.model.res.EvolucaoAvaliacao;
import br.gov.bradebex.esus.model.res.EvolucaoAvaliacaoCiapCid;
import br.gov.bradebex.esus.model.res.Prontuario;
import br.gov.bradebex.esus.model.res.q4.QAtendimentoProfissional;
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

@Component
public class V611EsusPecAtendimentoEntity2ThriftConvertibleImpl {

	static private Logger log = LoggerFactory.getLogger(V611EsusPecAtendimentoEntity2ThriftConvertibleImpl.class);

	private final DAO dao;
	private final CidadaoService cidadaoService;
	private final LotacaoHeaderTransportServiceImpl lotacaoHeaderTransportService;
	private final CboServiceImpl cboService;
	private final RndsTransportService rndsTransportService;

	/**
	 * Form builders injected by Spring; getTransport and gerarFichasAtendimentoIndividual call
	 * each one with the loaded entities and a lotação header.
	 */
	private final V300EsusPecFichaVacinacao atendVacinacao;
	private final V500EsusPecFichaConsumoAlimentar atendConsumoAlimentar;
	private final V611EsusPecFichaAtendimentoIndividual atendIndividual;
	private final V611EsusPecFichaAtendimentoOdonto atendOdonto;
	private final V611EsusPecFichaProcedimento atendProced;
	/**
	 * Not final and not injected: these three are built in init from the dao field, so they stay
	 * null until init has run.
	 */
	private V550EsusPecFichaAtendimentoDomiciliar atendDomiciliar;
	private V550EsusPecFichaAvaliacaoElegibilidade avaliacaoElegibilidade;
	private V550EsusPecFichaComplementarZikaMicrocefalia zikaMicrocefalia;

	/**
	 * CBO 2002 codes that count, together with cboService.verificarCboMedicoOdontologico, toward
	 * isEscutaInicialOdonto; for example an ESCUTA_INICIAL by a lotação with CBO "322405" is sent
	 * to the dental form branch.
	 */
	private final Set<String> CBOS_TECNICOS_ODONTO = Sets.newHashSet(	"322405", "322415", "322425", "322430");

	/**
	 * Type ids that send the attendance to the procedures-only branch of getTransport; OBSERVACAO
	 * is listed here, so such attendances reach that branch before the individual-attendance
	 * fallback.
	 */
	private final List<Long> TIPO_ATEND_PROF_CARACTERIZA_ATENDIMENTO_PROCEDIMENTOS = Arrays.asList(TipoAtendimentoProfissionalEnum.ATENDIMENTO_PROCEDIMENTO.getId(),
																								TipoAtendimentoProfissionalEnum.OBSERVACAO.getId());

	/**
	 * Runs after constructor injection, when dao is already set, and creates the builders that
	 * take the DAO directly.
	 */
	@PostConstruct
	protected void init() {
		atendDomiciliar		= new V550EsusPecFichaAtendimentoDomiciliar(dao);
		avaliacaoElegibilidade 		= new V550EsusPecFichaAvaliacaoElegibilidade(dao);
		zikaMicrocefalia    = new V550EsusPecFichaComplementarZikaMicrocefalia(dao);
	}

	public V611EsusPecAtendimentoEntity2ThriftConvertibleImpl(	final DAO dao,
																final CidadaoService cidadaoService,
																final LotacaoHeaderTransportServiceImpl lotacaoHeaderTransportService,
																final CboServiceImpl cboService,
																final RndsTransportService rndsTransportService,
																final V300EsusPecFichaVacinacao atendVacinacao,
																final V500EsusPecFichaConsumoAlimentar atendConsumoAlimentar,
																final V611EsusPecFichaAtendimentoIndividual atendIndividual,
																final V611EsusPecFichaAtendimentoOdonto atendOdonto,
																final V611EsusPecFichaProcedimento atendProced) {
		super();
		this.dao = dao;
		this.cidadaoService = cidadaoService;
		this.lotacaoHeaderTransportService = lotacaoHeaderTransportService;
		this.cboService = cboService;
		this.rndsTransportService = rndsTransportService;
		this.atendVacinacao = atendVacinacao;
		this.atendConsumoAlimentar = atendConsumoAlimentar;
		this.atendIndividual = atendIndividual;
		this.atendOdonto = atendOdonto;
		this.atendProced = atendProced;
	}

	/**
	 * Any exception from loading, conversion or validation propagates; validate() is the generated
	 * Thrift check and throws when a required field is unset.
	 */
	public byte[] getThrift(Long idDado) throws Exception {
		final V611EsusPecAtendimentoTransport transport = getTransport(idDado);
		final EsusPecAtendimentoThrift thrift = new V611EsusPecAtendimentoTransport2Thrift().convert(transport);
		thrift.validate();
		return ThriftSerialize.serializeBinaryProtocol(thrift);
	}

	/**
	 * The id must name an existing professional attendance; the loaded entities and their
	 * attendance, record and lotação links are dereferenced without null checks.
	 */
	public V611EsusPecAtendimentoTransport getTransport(Long idDado) throws T10Exception, Exception {

		AtendimentoProfissional atendimentoProfissionalJPA = dao.find(AtendimentoProfissional.class, idDado);
		Atendimento atendimentoJPA = dao.find(Atendimento.class, atendimentoProfissionalJPA.getAtendimento().getId());
		Prontuario prontuarioJPA = dao.find(Prontuario.class, atendimentoJPA.getProntuario().getId());
		// May be null, because getCidadao logs and returns null; the citizen fields are then left
		// unset, and only the home care and eligibility branches reject a missing citizen.
		Cidadao cidadaoJPA = getCidadao(prontuarioJPA.getCidadaoId());

		// True when any requested exam whose result belongs to this attendance has a specific exam
		// detail.
		JPAQuery<?> exameRequisitadoQuery = dao.queryFactory()
			.from(exameRequisitado)
			.where(exameRequisitado.atendimentoProfissionalResultado().id.eq(idDado)
			.and(exameRequisitado.procedimentoExameDetalheEspecifico().isNotNull()));
		boolean temExameEspecifico = QueryDslUtils.wrap(exameRequisitadoQuery).exists();

		// True when any CIAP/CID evaluation of this attendance uses the microcephaly CID10 id;
		// isMicrocefalia needs both this and the exam check above.
		JPAQuery<?> queryMicrocefalia = dao.queryFactory()
				.from(evolucaoAvaliacaoCiapCid)
				.where(evolucaoAvaliacaoCiapCid.atendimentoProfissional().id.eq(idDado)
				.and(evolucaoAvaliacaoCiapCid.cid10().id.eq(PuericulturaGestacaoCiapCidEnum.CID10_MICROCEFALIA)
			)
		);
		boolean temCidMicrocefalia = QueryDslUtils.wrap(queryMicrocefalia).exists();

		// Built before branching, so each branch below only adds forms to an already headed
		// transport.
		V611EsusPecAtendimentoTransport transport = getESUSPECAtendimentoTransport(atendimentoProfissionalJPA, cidadaoJPA);

		Long tipoAtendProfId = atendimentoProfissionalJPA.getTipoAtendimentoProfissional().getId();
		Boolean isObservacao = tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.OBSERVACAO.getId());
		Boolean isEscutaInicial = tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.ESCUTA_INICIAL.getId());
		Boolean isVacinaRegistrada = checkVacinaRegistrada(atendimentoProfissionalJPA.getId());
		Boolean isConsumoAlimentarRegistrado = checkFichaConsumoAlimentarRegistrado(atendimentoProfissionalJPA.getId());

		Lotacao lotacao = atendimentoProfissionalJPA.getLotacao();
		String cbo2002 = lotacao.getCbo().getCbo2002();
		Boolean isMedicoOdonto = cboService.verificarCboMedicoOdontologico(cbo2002);
		Boolean isCboEnsinoSuperior = cboService.verificarCboEnsinoSuperior(cbo2002);
		// Example: CBO "322415" with ESCUTA_INICIAL gives true; the same CBO on another type gives
		// false, because isEscutaInicial is required.
		Boolean isEscutaInicialOdonto = (isMedicoOdonto || CBOS_TECNICOS_ODONTO.contains(	cbo2002)) && isEscutaInicial;
		Boolean isMicrocefalia = temExameEspecifico && temCidMicrocefalia;

		Set<TipoRegistroRndsEnum> tipoRegistroRndsSet = new HashSet<>();

		// Checked first, so an initial listening by a CBO counted as dental goes here and never
		// reaches the individual form fallback.
		if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.ATENDIMENTO_ODONTOLOGICO.getId()) || isEscutaInicialOdonto) {
			VariasLotacoesHeaderTransport variasLotacoesHeaderTransport = lotacaoHeaderTransportService.getVariasLotacoesHeaderTransport(atendimentoProfissionalJPA);
			transport.setFichaAtendimentoOdontologico(atendOdonto.getAtendimentoOdontologico(atendimentoProfissionalJPA, cidadaoJPA, isEscutaInicialOdonto, variasLotacoesHeaderTransport));
			tipoRegistroRndsSet.add(TipoRegistroRndsEnum.PRESCRICAO_MEDICAMENTO);

			if (isVacinaRegistrada) {
				UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
				transport.setFichaVacinacao(atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA, cidadaoJPA, unicaLotacaoHeaderTransport));
				tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
			}

		} else if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.ATENDIMENTO_DOMICILIAR.getId())) {
			// Throws when the citizen could not be loaded, before any home care form is built.
			checkCidadaoFichaAd(atendimentoProfissionalJPA, cidadaoJPA);
			VariasLotacoesHeaderTransport variasLotacoesHeaderTransport = lotacaoHeaderTransportService.getVariasLotacoesHeaderTransport(atendimentoProfissionalJPA);
			transport.setFichaAtendimentoDomiciliar(atendDomiciliar.getAtendimentoDomiciliar(atendimentoProfissionalJPA, cidadaoJPA, variasLotacoesHeaderTransport));
			// Both this branch and the eligibility branch take the Android info from
			// atendDomiciliar; neither adds an RNDS register type.
			transport.setAdAndroid(atendDomiciliar.getAdInfoAndroid(atendimentoProfissionalJPA));
		}  else if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.AVALIACAO_ELEGIBILIDADE.getId())) {
			checkCidadaoFichaAd(atendimentoProfissionalJPA, cidadaoJPA);
			VariasLotacoesHeaderTransport variasLotacoesHeaderTransport = lotacaoHeaderTransportService.getVariasLotacoesHeaderTransport(atendimentoProfissionalJPA);
			transport.setFichaAvaliacaoElegibilidade(avaliacaoElegibilidade.getFichaAvaliacao(atendimentoProfissionalJPA, cidadaoJPA, variasLotacoesHeaderTransport));
			transport.setAdAndroid(atendDomiciliar.getAdInfoAndroid(atendimentoProfissionalJPA));
		} else if (TIPO_ATEND_PROF_CARACTERIZA_ATENDIMENTO_PROCEDIMENTOS.contains(tipoAtendProfId)) {
			UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
			// This call passes true as its last argument; the fallback path passes true only when
			// it builds no individual form.
			transport.setFichaProcedimentos(atendProced.getProcedimentos(atendimentoProfissionalJPA, cidadaoJPA, unicaLotacaoHeaderTransport, true));

			if (isVacinaRegistrada) {
				transport.setFichaVacinacao(atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA, cidadaoJPA, unicaLotacaoHeaderTransport));
				tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
			}
		} else if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.VACINACAO.getId()) && atendimentoProfissionalJPA.getStRegistroHistorico()) {
			if (isVacinaRegistrada) {
				UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
				transport.setFichaVacinacao(atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA, cidadaoJPA, unicaLotacaoHeaderTransport));
				tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
			}
		} else {
			// All other types, including initial listening by a CBO not counted as dental, go
			// through the individual forms logic, which also adds to the RNDS set.
			gerarFichasAtendimentoIndividual(	atendimentoProfissionalJPA,
												prontuarioJPA,
												cidadaoJPA,
												transport,
												tipoRegistroRndsSet,
												isEscutaInicial,
												isCboEnsinoSuperior,
												isObservacao,
												isVacinaRegistrada,
												isMicrocefalia);
		}

		// Called for every attendance that gets this far, with an empty set when the chosen branch
		// added nothing.
		rndsTransportService.updateRegistroEnvioRnds(atendimentoProfissionalJPA.getUuid(), tipoRegistroRndsSet);

		// Added regardless of the branch, whenever the attendance has a food consumption marker.
		if (Boolean.TRUE.equals(isConsumoAlimentarRegistrado)) {
			transport.setFichaConsumoAlimentar(atendConsumoAlimentar.getFichaConsumoAlimentar(atendimentoProfissionalJPA, atendimentoJPA, cidadaoJPA));
		}
		return transport;
	}

	private void gerarFichasAtendimentoIndividual(	AtendimentoProfissional atendimentoProfissionalJPA,
													Prontuario prontuarioJPA,
													Cidadao cidadaoJPA,
													V611EsusPecAtendimentoTransport transport,
													Set<TipoRegistroRndsEnum> tipoRegistroRndsSet, boolean isEscutaInicial, boolean isCboEnsinoSuperior, boolean isObservacao, boolean isVacinaRegistrada, boolean isMicrocefalia) {
		// Example: an initial listening by a higher-education CBO gives true; by any other CBO it
		// gives false and yields only a procedures form; any type other than initial listening or
		// observation gives true.
		boolean shouldSetFichaAtendimentoIndividual = (!isEscutaInicial && !isObservacao) || (isEscutaInicial && isCboEnsinoSuperior);

		if (shouldSetFichaAtendimentoIndividual) {
			VariasLotacoesHeaderTransport variasLotacoesHeaderTransport = lotacaoHeaderTransportService.getVariasLotacoesHeaderTransport(atendimentoProfissionalJPA);
			boolean temGravidez = getTemGravidez(prontuarioJPA.getId(), atendimentoProfissionalJPA.getId());
			transport.setFichaAtendimentoIndividual(atendIndividual.getAtendimentoIndividual(atendimentoProfissionalJPA, cidadaoJPA, temGravidez, variasLotacoesHeaderTransport));
			tipoRegistroRndsSet.add(TipoRegistroRndsEnum.ATENDIMENTO_INDIVIDUAL);
			tipoRegistroRndsSet.add(TipoRegistroRndsEnum.PRESCRICAO_MEDICAMENTO);
		}

		// A procedures form is made for any initial listening, or when the attendance has any
		// procedure codes; its last argument is true only when no individual form was made.
		List<String> cdsProcedimentos = atendProced.getProcedimentosCdsProcedimentos(atendimentoProfissionalJPA);
		if (isEscutaInicial || !cdsProcedimentos.isEmpty()) {
			UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
			transport.setFichaProcedimentos(atendProced.getProcedimentos(atendimentoProfissionalJPA, cidadaoJPA, cdsProcedimentos, unicaLotacaoHeaderTransport, !shouldSetFichaAtendimentoIndividual));
		}

		if (isVacinaRegistrada) {
			UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
			transport.setFichaVacinacao(atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA, cidadaoJPA, unicaLotacaoHeaderTransport));
			tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
		}

		// Only when the attendance has both a specific exam and the microcephaly CID.
		if (isMicrocefalia) {
			UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
			transport.setFichaComplementarZikaMicrocefalia(zikaMicrocefalia.getFichaComplementarZikaMicrocefalia(atendimentoProfissionalJPA, cidadaoJPA, unicaLotacaoHeaderTransport));
		}
	}

	/**
	 * Guard used by the home care and eligibility branches, whose forms need a citizen.
	 */
	private void checkCidadaoFichaAd(AtendimentoProfissional atendimentoProfissionalJPA, Cidadao cidadao) throws Exception {
		if (cidadao == null) {
			throw new Exception("cidadao nulo - atendimento uuid: " + atendimentoProfissionalJPA.getUuid());
		}
	}

	/**
	 * Subquery takes the highest problem evolution id among this record's problems with CIAP
	 * TipoPreNatal.CIAP_W78 whose evolution attendance id is at most this attendance's id; the
	 * outer query checks that this evolution is ATIVO. Example: evolutions 10 (ATIVO, attendance
	 * 5) and 14 (not active, attendance 8): for attendance 9 the max is 14, giving false; for
	 * attendance 6 the max is 10, giving true. With no match the max is null and nothing is found,
	 * giving false.
	 */
	private boolean getTemGravidez(Long idprontuarioJPA, Long idAtendProf) {
		final QProblemaEvolucao problemaEvol = QProblemaEvolucao.problemaEvolucao;
		final QProblema subProblema = new QProblema("subProblema");
		final QProblemaEvolucao subProblemaEvol = new QProblemaEvolucao("subProblemaEvol");
		final QCiap ciap = QCiap.ciap;

		BooleanExpression where = subProblema.prontuario().id.eq(idprontuarioJPA)
				.and(subProblema.coUnicoProblema.eq(subProblemaEvol.coUnicoProblema))
				.and(ciap.codigoCiap.eq(TipoPreNatal.CIAP_W78))
				.and(subProblemaEvol.atendimentoProfissional().id.loe(idAtendProf));

		JPAQuery<Long> maxIdProblemaEvolucao = dao
				.queryFactory()
				.select(subProblemaEvol.id.max())
				.from(subProblema, subProblemaEvol)
				.join(subProblema.ciap(), ciap)
				.where(where);

		final JPAQuery<?> query = dao.queryFactory()
				.from(problemaEvol)
				.where(
						problemaEvol.id.eq(maxIdProblemaEvolucao)
								.and(problemaEvol.situacao.eq(SituacaoProblemaEnum.ATIVO))
				);

		return QueryDslUtils.wrap(query).exists();
	}

	/**
	 * Fills the parts every branch shares: header, citizen data when a citizen exists, both uuids,
	 * CIAP/CID list and type id.
	 */
	private V611EsusPecAtendimentoTransport getESUSPECAtendimentoTransport(AtendimentoProfissional atendimentoProfissionalJPA, Cidadao cidadao) {

		V611EsusPecAtendimentoTransport transport = new V611EsusPecAtendimentoTransport();
		UnicaLotacaoHeaderTransport lotacaoHeaderTransport = getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
		transport.setHeader(lotacaoHeaderTransport);

		if (cidadao != null) {
			transport.setCnsCidadao(cidadao.getCns());
			transport.setCpfCidadao(cidadao.getCpf());
			// Birth date is normalized through EsusDataUtil.getMiddayDate before being set.
			transport.setDtNascimentoCidadao(EsusDataUtil.getMiddayDate(cidadao.getDataNascimento()));
			transport.setNomeCidadao(cidadao.getNome());
			// The sex sent is derived from both the registered sex and the gender identity.
			transport.setSexoCidadao(SexoByIdentidadeGeneroHelper.getSexoId(cidadao.getSexo(), cidadao.getIdentidadeGeneroDbEnum()));

			// Birth IBGE code is left unset when the birth locality is unknown.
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

	/**
	 * Looks up the evaluation by the professional attendance id and gives one transport per
	 * CIAP/CID pair, with either code left unset when missing; an empty list is returned when no
	 * evaluation or pair list exists.
	 */
	private List<CiapCidTransport> getCiapsCids(	Long atendProfId) {
		EvolucaoAvaliacao avaliacao = dao.find(EvolucaoAvaliacao.class, atendProfId);
		List<CiapCidTransport> ciapsCids = new ArrayList<CiapCidTransport>();

		if (avaliacao == null || avaliacao.getCiapsCids() == null) {
			return ciapsCids;
		}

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

		return ciapsCids;
	}

	/**
	 * Returns null instead of throwing when the service finds no citizen, after logging the id.
	 */
	private Cidadao getCidadao(Long id) throws T10Exception {
		Cidadao cidadao = cidadaoService.getCidadaoById(id);

		if (cidadao == null) {
			log.error("Erro ao carregar o cidadao com id [" + id + "]");
			return null;
		} else {
			return cidadao;
		}
	}

	/**
	 * Single delegation point used for every unique lotação header in this class.
	 */
	private UnicaLotacaoHeaderTransport getUnicaLotacaoHeaderTransport(AtendimentoProfissional atendimentoProfissional) {
		return lotacaoHeaderTransportService.getUnicaLotacaoHeaderTransport(atendimentoProfissional);
	}

	/**
	 * Receives the professional attendance id and is true when any vaccination row references it.
	 */
	private boolean checkVacinaRegistrada(Long atendimentoId) {
		QVacinacao qVacinacao = QVacinacao.vacinacao;

		return QueryDslUtils.wrap(dao.queryFactory().select(qVacinacao.id).from(qVacinacao).where(qVacinacao.atendProf().id.eq(atendimentoId))).exists();
	}

	/**
	 * Both where calls are combined with and: true only when this professional attendance exists
	 * and has a food consumption marker.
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
