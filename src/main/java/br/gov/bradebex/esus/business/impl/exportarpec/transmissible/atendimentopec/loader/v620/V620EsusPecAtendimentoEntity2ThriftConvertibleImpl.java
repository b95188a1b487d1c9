/*
 * Builds the export record for one professional attendance, looked up by its id, and can serialize
 * it to Thrift binary. getTransport loads the attendance, its parent attendance, the record and
 * the citizen. It runs existence queries for vaccines, food-consumption markers, specific exams
 * and the microcephaly CID. It then chooses exactly one branch by attendance type, which decides
 * which form builders fill the transport. Each branch adds RNDS record types to a set, which is
 * passed once to the RNDS service before the optional food-consumption form is attached.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v620;

import br.gov.braretro.common.utils.ThriftSerialize;
import br.gov.braretro.common.utils.date.EsusDataUtil;
import br.gov.bradebex.esus.CidadaoService;
import br.gov.bradebex.esus.atendimento.prenatal.TipoPreNatal;
import br.gov.bradebex.esus.atendimento.puericultura.PuericulturaGestacaoCiapCidEnum;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v300.V300EsusPecFichaVacinacao;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v500.V500EsusPecFichaConsumoAlimentar;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v550.V550EsusPecFichaAvaliacaoElegibilidade;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v550.V550EsusPecFichaComplementarZikaMicrocefalia;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.common.LotacaoHeaderTransportServiceImpl;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.common.RndsTransportService;
import br.gov.bradebex.esus.cds.transport.dto.common.UnicaLotacaoHeaderTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.VariasLotacoesHeaderTransport;
import br.gov.bradebex.esus.cds.transport.generated.thrift.pec.EsusPecAtendimentoThrift;
import br.gov.bradebex.esus.cds.v630.common.api.generated.converter.V630EsusPecAtendimentoTransport2Thrift;
import br.gov.bradebex.esus.cds.v630.dto.pec.V630EsusPecAtendimentoTransport;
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
 * Spring bean whose collaborators arrive through the constructor; the two V550 form builders are
 * created in init instead, which is why those two fields are not final.
 */
@Component
public class V620EsusPecAtendimentoEntity2ThriftConvertibleImpl {

	private static final Logger log = LoggerFactory.getLogger(V620EsusPecAtendimentoEntity2ThriftConvertibleImpl.class);

	private final DAO dao;
	private final CidadaoService cidadaoService;
	private final LotacaoHeaderTransportServiceImpl lotacaoHeaderTransportService;
	private final CboServiceImpl cboService;
	private final RndsTransportService rndsTransportService;

	private final V300EsusPecFichaVacinacao atendVacinacao;
	private final V500EsusPecFichaConsumoAlimentar atendConsumoAlimentar;
	private final V620EsusPecFichaAtendimentoDomiciliar atendDomiciliar;
	private final V620EsusPecFichaAtendimentoIndividual atendIndividual;
	private final V620EsusPecFichaAtendimentoOdonto atendOdonto;
	private final V620EsusPecFichaProcedimento atendProced;
	private V550EsusPecFichaAvaliacaoElegibilidade avaliacaoElegibilidade;
	private V550EsusPecFichaComplementarZikaMicrocefalia zikaMicrocefalia;
	/**
	 * CBO 2002 codes checked alongside the odontological-medical CBO test; a lotação whose code is
	 * in this set counts as odonto only when the attendance is an initial listening (escuta
	 * inicial).
	 */
	private final Set<String> CBOS_TECNICOS_ODONTO = Sets.newHashSet("322405", "322415", "322425", "322430");
	/**
	 * Attendance type ids that send the attendance down the procedures-only branch; because
	 * OBSERVACAO is here, observation attendances never reach gerarFichasAtendimentoIndividual.
	 */
	private final List<Long> TIPO_ATEND_PROF_CARACTERIZA_ATENDIMENTO_PROCEDIMENTOS = Arrays.asList(
			TipoAtendimentoProfissionalEnum.ATENDIMENTO_PROCEDIMENTO.getId(),
			TipoAtendimentoProfissionalEnum.OBSERVACAO.getId());

	/**
	 * Runs after constructor injection, so dao is already set when the two builders that need it
	 * are created.
	 */
	@PostConstruct
	protected void init() {
		this.avaliacaoElegibilidade = new V550EsusPecFichaAvaliacaoElegibilidade(dao);
		this.zikaMicrocefalia = new V550EsusPecFichaComplementarZikaMicrocefalia(dao);
	}

	/**
	 * Builds the transport, converts it with the V630 converter, and validates it before
	 * serializing, so a record missing required Thrift fields fails here with an exception instead
	 * of being serialized.
	 */
	public byte[] getThrift(Long idDado) throws Exception {

		V630EsusPecAtendimentoTransport transport = getTransport(idDado);

		EsusPecAtendimentoThrift thrift = new V630EsusPecAtendimentoTransport2Thrift().convert(transport);
		thrift.validate();
		return ThriftSerialize.serializeBinaryProtocol(thrift);
	}

	/**
	 * Loads the attendance graph for idDado, derives flags, and fills exactly one group of forms
	 * chosen by the if/else chain below; the order of that chain matters because the first
	 * matching condition wins.
	 */
	public V630EsusPecAtendimentoTransport getTransport(Long idDado) throws T10Exception, Exception {

		// The parent Atendimento and the Prontuario are fetched again by id through the DAO, using
		// only the ids taken from the previously loaded entity.
		AtendimentoProfissional atendimentoProfissionalJPA = this.dao
				.find(AtendimentoProfissional.class, idDado);

		Atendimento atendimentoJPA = this.dao.find(Atendimento.class,
				atendimentoProfissionalJPA.getAtendimento().getId());

		Prontuario prontuarioJPA = this.dao.find(Prontuario.class, atendimentoJPA.getProntuario().getId());

		// Can be null when the citizen is not found; the header-only transport then carries no
		// citizen data, and only the domiciliary and eligibility branches reject a null citizen.
		Cidadao cidadaoJPA = getCidadao(prontuarioJPA.getCidadaoId());

		// Verifica se existe exame específico requisitado
		JPAQuery<?> exameRequisitadoQuery = this.dao.queryFactory().from(QExameRequisitado.exameRequisitado)
				.where(QExameRequisitado.exameRequisitado.atendimentoProfissionalResultado().id.eq(idDado).and(
						QExameRequisitado.exameRequisitado.procedimentoExameDetalheEspecifico().isNotNull()));

		// True only when a requested exam tied to this attendance has a specific exam detail;
		// combined with the CID check to decide the microcephaly form.
		boolean temExameEspecifico = QueryDslUtils.wrap(exameRequisitadoQuery).exists();

		// Verifica se o atendimento possui microcefalia como CID

		JPAQuery<?> queryMicrocefalia = this.dao.queryFactory()
				.from(QEvolucaoAvaliacaoCiapCid.evolucaoAvaliacaoCiapCid).where(
						QEvolucaoAvaliacaoCiapCid.evolucaoAvaliacaoCiapCid.atendimentoProfissional().id.eq(idDado)
						.and(QEvolucaoAvaliacaoCiapCid.evolucaoAvaliacaoCiapCid.cid10().id
								.eq(PuericulturaGestacaoCiapCidEnum.CID10_MICROCEFALIA)));
		// True when this attendance has an evaluation entry whose CID10 id equals the microcephaly
		// constant.
		boolean temCidMicrocefalia = QueryDslUtils.wrap(queryMicrocefalia).exists();

		// Base transport with header, citizen and UUID fields; the branches below only add forms
		// to it.
		V630EsusPecAtendimentoTransport transport = getESUSPECAtendimentoTransport(atendimentoProfissionalJPA,
				cidadaoJPA);

		Long tipoAtendProfId = atendimentoProfissionalJPA.getTipoAtendimentoProfissional().getId();
		Boolean isObservacao = tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.OBSERVACAO.getId());
		Boolean isEscutaInicial = tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.ESCUTA_INICIAL.getId());
		Boolean isVacinaRegistrada = checkVacinaRegistrada(atendimentoProfissionalJPA.getId());
		Boolean isConsumoAlimentarRegistrado = checkFichaConsumoAlimentarRegistrado(atendimentoProfissionalJPA.getId());
		Lotacao lotacao = atendimentoProfissionalJPA.getLotacao();
		String cbo2002 = lotacao.getCbo().getCbo2002();
		Boolean isMedicoOdonto = cboService.verificarCboMedicoOdontologico(cbo2002);
		Boolean isCboEnsinoSuperior = cboService.verificarCboEnsinoSuperior(cbo2002);
		// Example: an initial listening by a lotação with CBO 322415 makes this true, so the first
		// branch builds an odontological form instead of the individual one.
		Boolean isEscutaInicialOdonto = (isMedicoOdonto || CBOS_TECNICOS_ODONTO.contains(cbo2002))
				&& isEscutaInicial;
		// The Zika/microcephaly complementary form needs both a specific exam and the microcephaly
		// CID; either alone is not enough.
		Boolean isMicrocefalia = temExameEspecifico && temCidMicrocefalia;

		// Collects the RNDS record types this attendance produces; it may stay empty, and it is
		// still passed to updateRegistroEnvioRnds.
		Set<TipoRegistroRndsEnum> tipoRegistroRndsSet = new HashSet<>();
		// Odontological attendance or odonto initial listening: odontological form, prescription
		// RNDS type, and the vaccination form when vaccines exist.
		if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.ATENDIMENTO_ODONTOLOGICO.getId())
				|| isEscutaInicialOdonto) {

			VariasLotacoesHeaderTransport variasLotacoesHeaderTransport = lotacaoHeaderTransportService
					.getVariasLotacoesHeaderTransport(atendimentoProfissionalJPA);
			transport.setFichaAtendimentoOdontologico(atendOdonto.getAtendimentoOdontologico(atendimentoProfissionalJPA,
					cidadaoJPA, isEscutaInicialOdonto, variasLotacoesHeaderTransport));

			tipoRegistroRndsSet.add(TipoRegistroRndsEnum.PRESCRICAO_MEDICAMENTO);
			if (isVacinaRegistrada) {
				UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = lotacaoHeaderTransportService
						.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);

				transport.setFichaVacinacao(atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA,
						cidadaoJPA, unicaLotacaoHeaderTransport));
				tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
			}

		} else if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.ATENDIMENTO_DOMICILIAR.getId())) {

			checkCidadaoFichaAd(atendimentoProfissionalJPA, cidadaoJPA);

			VariasLotacoesHeaderTransport variasLotacoesHeaderTransport = lotacaoHeaderTransportService
					.getVariasLotacoesHeaderTransport(atendimentoProfissionalJPA);

			transport.setFichaAtendimentoDomiciliar(atendDomiciliar.getAtendimentoDomiciliar(atendimentoProfissionalJPA,
					cidadaoJPA, variasLotacoesHeaderTransport));
			// Android-related domiciliary info is attached in both this branch and the eligibility
			// branch.
			transport.setAdAndroid(atendDomiciliar.getAdInfoAndroid(atendimentoProfissionalJPA));

		} else if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.AVALIACAO_ELEGIBILIDADE.getId())) {

			checkCidadaoFichaAd(atendimentoProfissionalJPA, cidadaoJPA);

			VariasLotacoesHeaderTransport variasLotacoesHeaderTransport = lotacaoHeaderTransportService
					.getVariasLotacoesHeaderTransport(atendimentoProfissionalJPA);

			transport.setFichaAvaliacaoElegibilidade(avaliacaoElegibilidade
					.getFichaAvaliacao(atendimentoProfissionalJPA, cidadaoJPA, variasLotacoesHeaderTransport));
			transport.setAdAndroid(atendDomiciliar.getAdInfoAndroid(atendimentoProfissionalJPA));

		} else if (TIPO_ATEND_PROF_CARACTERIZA_ATENDIMENTO_PROCEDIMENTOS.contains(tipoAtendProfId)) {
			UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = lotacaoHeaderTransportService
					.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);

			transport.setFichaProcedimentos(
					atendProced.getProcedimentos(atendimentoProfissionalJPA, cidadaoJPA, unicaLotacaoHeaderTransport,
						true));
			if (isVacinaRegistrada) {
				transport.setFichaVacinacao(atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA,
						cidadaoJPA, unicaLotacaoHeaderTransport));
				tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
			}
		} else if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.VACINACAO.getId())
				&& atendimentoProfissionalJPA.getStRegistroHistorico()) {
			if (isVacinaRegistrada) {
				UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = lotacaoHeaderTransportService
						.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);

				transport.setFichaVacinacao(atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA,
						cidadaoJPA, unicaLotacaoHeaderTransport));
				tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
			}
		} else {
			// Every other type, including initial listening by non-odonto professionals, goes
			// through the individual-attendance logic.
			gerarFichasAtendimentoIndividual(atendimentoProfissionalJPA, prontuarioJPA, cidadaoJPA, transport,
					tipoRegistroRndsSet, isEscutaInicial, isCboEnsinoSuperior, isObservacao, isVacinaRegistrada, isMicrocefalia);
		}
		// Called for every branch, with whatever types were collected, using the attendance UUID
		// as key.
		rndsTransportService.updateRegistroEnvioRnds(atendimentoProfissionalJPA.getUuid(), tipoRegistroRndsSet);

		// Independent of the branch: any attendance with a food-consumption marker gets this form.
		if (Boolean.TRUE.equals(isConsumoAlimentarRegistrado))
			transport.setFichaConsumoAlimentar(atendConsumoAlimentar.getFichaConsumoAlimentar(atendimentoProfissionalJPA,
					atendimentoJPA, cidadaoJPA));

		return transport;
	}

	/**
	 * Adds the individual, procedures, vaccination and microcephaly forms independently, so
	 * several of them can be set on one transport.
	 */
	private void gerarFichasAtendimentoIndividual(AtendimentoProfissional atendimentoProfissionalJPA,
			Prontuario prontuarioJPA, Cidadao cidadaoJPA, V630EsusPecAtendimentoTransport transport,
			Set<TipoRegistroRndsEnum> tipoRegistroRndsSet, boolean isEscutaInicial, boolean isCboEnsinoSuperior,
			boolean isObservacao, boolean isVacinaRegistrada, boolean isMicrocefalia) {
		// True for a plain attendance, or for an initial listening by a higher-education CBO.
		// Example: an initial listening with isCboEnsinoSuperior false gives false, so only the
		// procedures form below is produced.
		boolean shouldSetFichaAtendimentoIndividual = (isEscutaInicial == false && isObservacao == false) ||
				(isEscutaInicial == true && isCboEnsinoSuperior);
		if (shouldSetFichaAtendimentoIndividual) {

			VariasLotacoesHeaderTransport variasLotacoesHeaderTransport = lotacaoHeaderTransportService
					.getVariasLotacoesHeaderTransport(atendimentoProfissionalJPA);

			// Pregnancy state is derived from the record's problem history up to this attendance,
			// not from the attendance alone.
			boolean temGravidez = getTemGravidez(prontuarioJPA.getId(),
					atendimentoProfissionalJPA.getId());
			transport.setFichaAtendimentoIndividual(atendIndividual.getAtendimentoIndividual(atendimentoProfissionalJPA,
					cidadaoJPA, temGravidez, variasLotacoesHeaderTransport));

			tipoRegistroRndsSet.add(TipoRegistroRndsEnum.ATENDIMENTO_INDIVIDUAL);
			tipoRegistroRndsSet.add(TipoRegistroRndsEnum.PRESCRICAO_MEDICAMENTO);

		}

		// Procedure codes for this attendance; when the list is empty and the attendance is not an
		// initial listening, no procedures form is created.
		List<String> cdsProcedimentos = atendProced.getProcedimentosCdsProcedimentos(atendimentoProfissionalJPA);

		if (isEscutaInicial || !cdsProcedimentos.isEmpty()) {

			UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = lotacaoHeaderTransportService
					.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);

			// The last argument is the negation of the individual-form decision, so it is true
			// exactly when no individual form was built for this attendance.
			transport.setFichaProcedimentos(atendProced.getProcedimentos(atendimentoProfissionalJPA, cidadaoJPA,
					cdsProcedimentos, unicaLotacaoHeaderTransport, !shouldSetFichaAtendimentoIndividual));
		}

		if (isVacinaRegistrada) {
			UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = lotacaoHeaderTransportService
					.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);

			transport.setFichaVacinacao(atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA, cidadaoJPA,
					unicaLotacaoHeaderTransport));
			tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
		}
		if (isMicrocefalia) {
			UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = lotacaoHeaderTransportService
					.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);

			transport.setFichaComplementarZikaMicrocefalia(
					zikaMicrocefalia.getFichaComplementarZikaMicrocefalia(atendimentoProfissionalJPA, cidadaoJPA,
							unicaLotacaoHeaderTransport));
		}
	}

	/**
	 * Used only by the domiciliary and eligibility branches; the message carries the attendance
	 * UUID to identify the record.
	 */
	private void checkCidadaoFichaAd(AtendimentoProfissional atendimentoProfissionalJPA, Cidadao cidadao)
			throws Exception {
		if (cidadao == null)
			throw new Exception("cidadao nulo - atendimento uuid: " + atendimentoProfissionalJPA.getUuid());
	}

	/**
	 * Returns true when the latest evolution of a W78-coded problem on this record, up to this
	 * attendance, is ACTIVE.
	 */
	private boolean getTemGravidez(Long idprontuarioJPA, Long idAtendProf) {

		QProblemaEvolucao problemaEvol = QProblemaEvolucao.problemaEvolucao;
		QProblema subProblema = new QProblema("subProblema");
		QProblemaEvolucao subProblemaEvol = new QProblemaEvolucao("subProblemaEvol");
		QCiap ciap = QCiap.ciap;

		// Restricts to problems of this record whose CIAP code is the W78 constant, linked to
		// evolutions by the shared unique problem code, from attendances whose id is at most
		// idAtendProf.
		BooleanExpression where = subProblema.prontuario().id.eq(idprontuarioJPA)
				.and(subProblema.coUnicoProblema.eq(subProblemaEvol.coUnicoProblema))
				.and(ciap.codigoCiap.eq(TipoPreNatal.CIAP_W78))
				.and(subProblemaEvol.atendimentoProfissional().id.loe(idAtendProf));

		// The highest matching evolution id is taken as the most recent state of the problem; if
		// none exist the subquery yields no row and the outer query finds nothing.
		JPAQuery<Long> maxIdProblemaEvolucao = this.dao.queryFactory().select(subProblemaEvol.id.max())
				.from(subProblema, subProblemaEvol).join(subProblema.ciap(), ciap).where(where);

		// The outer query checks only that single evolution, so an earlier ACTIVE evolution
		// followed by a non-active one gives false.
		JPAQuery<?> query = this.dao.queryFactory().from(problemaEvol).where(
				problemaEvol.id.eq(maxIdProblemaEvolucao).and(problemaEvol.situacao.eq(SituacaoProblemaEnum.ATIVO)));

		return QueryDslUtils.wrap(query).exists();
	}

	/**
	 * Header comes from the single-lotação header service; citizen fields are set only when the
	 * citizen is present, and the attendance UUIDs are always set.
	 */
	private V630EsusPecAtendimentoTransport getESUSPECAtendimentoTransport(
			AtendimentoProfissional atendimentoProfissionalJPA, Cidadao cidadao) {
		V630EsusPecAtendimentoTransport transport = new V630EsusPecAtendimentoTransport();
		UnicaLotacaoHeaderTransport lotacaoHeaderTransport = lotacaoHeaderTransportService
				.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
		transport.setHeader(lotacaoHeaderTransport);

		if (cidadao != null) {
			transport.setCnsCidadao(cidadao.getCns());
			transport.setCpfCidadao(cidadao.getCpf());
			// The birth date is passed through getMiddayDate before being stored.
			transport.setDtNascimentoCidadao(EsusDataUtil.getMiddayDate(cidadao.getDataNascimento()));
			transport.setNomeCidadao(cidadao.getNome());
			transport.setSexoCidadao(
					SexoByIdentidadeGeneroHelper.getSexoId(cidadao.getSexo(), cidadao.getIdentidadeGeneroDbEnum()));
			// Birth locality is optional; without it the IBGE code stays unset.
			if (cidadao.getLocalidadeNascimento() != null)
				transport.setIbgeNascimento(cidadao.getLocalidadeNascimento().getIbge());
			transport.setNomeMaeCidadao(cidadao.getNomeMae());
		}

		transport.setUuidAtendimento(atendimentoProfissionalJPA.getAtendimento().getUuid());

		transport.setUuidAtendimentoProfissional(atendimentoProfissionalJPA.getUuid());
		// The type id is copied only when a type exists, although getTransport itself reads the
		// type id directly.
		if (atendimentoProfissionalJPA.getTipoAtendimentoProfissional() != null) {
			transport.setTipoAtendProfId(atendimentoProfissionalJPA.getTipoAtendimentoProfissional().getId());
		}

		return transport;
	}

	/**
	 * Logs and returns null instead of throwing when the service finds no citizen; callers must
	 * handle the null.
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
     * True when at least one vaccination row references this professional attendance id.
     */
    private boolean checkVacinaRegistrada(Long atendimentoId){

				QVacinacao qVacinacao = QVacinacao.vacinacao;

				return QueryDslUtils.wrap(this.dao.queryFactory()
				    .select(qVacinacao.id)
				    .from(qVacinacao)
				    .where(qVacinacao.atendProf().id.eq(atendimentoId))).exists();
    }

	/**
	 * True when the attendance row itself has a non-null food-consumption marker; the two where
	 * clauses are combined with AND.
	 */
	private Boolean checkFichaConsumoAlimentarRegistrado(Long atendProfId) {
		return QueryDslUtils.wrap(this.dao.queryFactory()
				.select(QAtendimentoProfissional.atendimentoProfissional.id)
				.from(QAtendimentoProfissional.atendimentoProfissional)
				.where(QAtendimentoProfissional.atendimentoProfissional.id.eq(atendProfId))
				.where(QAtendimentoProfissional.atendimentoProfissional.marcadorConsumoAlimentar().id.isNotNull()))
				.exists();
	}

	/**
	 * All collaborators except the two V550 builders are injected here; those two depend on dao
	 * and are built in init.
	 */
	public V620EsusPecAtendimentoEntity2ThriftConvertibleImpl(final DAO dao, final CidadaoService cidadaoService,
			final LotacaoHeaderTransportServiceImpl lotacaoHeaderTransportService, final CboServiceImpl cboService,
			final RndsTransportService rndsTransportService,
			final V300EsusPecFichaVacinacao atendVacinacao,
			final V500EsusPecFichaConsumoAlimentar atendConsumoAlimentar,
			final V620EsusPecFichaAtendimentoDomiciliar atendDomiciliar,
			final V620EsusPecFichaAtendimentoIndividual atendIndividual,
			final V620EsusPecFichaAtendimentoOdonto atendOdonto,
			final V620EsusPecFichaProcedimento atendProced) {
		super();
		this.dao = dao;
		this.cidadaoService = cidadaoService;
		this.lotacaoHeaderTransportService = lotacaoHeaderTransportService;
		this.cboService = cboService;
		this.rndsTransportService = rndsTransportService;
		this.atendVacinacao = atendVacinacao;
		this.atendConsumoAlimentar = atendConsumoAlimentar;
		this.atendDomiciliar = atendDomiciliar;
		this.atendIndividual = atendIndividual;
		this.atendOdonto = atendOdonto;
		this.atendProced = atendProced;
	}
}
