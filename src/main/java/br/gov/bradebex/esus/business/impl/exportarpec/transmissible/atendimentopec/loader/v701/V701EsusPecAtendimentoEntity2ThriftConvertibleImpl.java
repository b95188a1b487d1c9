/*
 * Builds the export record for one professional attendance (the `AtendimentoProfissional`) and can
 * serialize it as Thrift binary. `getTransport` loads the attendance, its attendance, the chart
 * and the citizen, and runs a few existence queries. It then fills a common transport with header
 * and citizen data and takes the first matching branch by attendance type, attaching the
 * odontological, home-care, eligibility, procedure, vaccination or individual sheets. The RNDS
 * record types gathered along the way are pushed to `RndsTransportService`. The food-consumption
 * sheet is attached last, whatever branch ran. `getThrift` wraps `getTransport` with conversion,
 * validation and serialization.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v701;

import static br.gov.bradebex.esus.atendimento.puericultura.PuericulturaGestacaoCiapCidEnum.CID10_MICROCEFALIA;
import static br.gov.bradebex.esus.model.res.exame.q4.QExameRequisitado.exameRequisitado;
import static br.gov.bradebex.esus.model.res.q4.QEvolucaoAvaliacaoCiapCid.evolucaoAvaliacaoCiapCid;
import static br.ufsc.bridge.pec.model.enums.TipoRegistroRndsEnum.ATENDIMENTO_INDIVIDUAL;
import static br.ufsc.bridge.pec.model.enums.TipoRegistroRndsEnum.PRESCRICAO_MEDICAMENTO;
import static br.ufsc.bridge.pec.model.enums.TipoRegistroRndsEnum.VACINA;

import br.gov.braretro.common.utils.ThriftSerialize;
import br.gov.braretro.common.utils.date.EsusDataUtil;
import br.gov.bradebex.esus.CidadaoService;
import br.gov.bradebex.esus.atendimento.prenatal.TipoPreNatal;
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
import br.gov.bradebex.esus.cds.v701.common.api.generated.converter.V701EsusPecAtendimentoTransport2Thrift;
import br.gov.bradebex.esus.cds.v701.dto.pec.V701EsusPecAtendimentoTransport;
import br.gov.bradebex.esus.enums.TipoAtendimentoProfissionalEnum;
import br.gov.bradebex.esus.helper.SexoByIdentidadeGeneroHelper;
import br.gov.bradebex.esus.model.res.Atendimento;
import br.gov.bradebex.esus.model.res.AtendimentoProfissional;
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

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Spring bean built by constructor injection; the two `V550` helpers are created afterwards in
 * `init`, so they share the same `DAO` instance.
 */
@Component
public class V701EsusPecAtendimentoEntity2ThriftConvertibleImpl {

	private static final Logger log = LoggerFactory.getLogger(V701EsusPecAtendimentoEntity2ThriftConvertibleImpl.class);

	private final DAO dao;
	private final CidadaoService cidadaoService;
	private final LotacaoHeaderTransportServiceImpl lotacaoHeaderTransportService;
	private final CboServiceImpl cboService;
	private final RndsTransportService rndsTransportService;
	private final V631EsusPecFichaAtendimentoIndividual atendIndividual;
	private final V701EsusPecFichaAtendimentoOdonto atendOdonto;
	private final V620EsusPecFichaAtendimentoDomiciliar atendDomiciliar;
	private final V631EsusPecFichaProcedimento atendProced;
	private final V300EsusPecFichaVacinacao atendVacinacao;
	private final V500EsusPecFichaConsumoAlimentar atendConsumoAlimentar;
	private V550EsusPecFichaAvaliacaoElegibilidade avaliacaoElegibilidade;
	private V550EsusPecFichaComplementarZikaMicrocefalia zikaMicrocefalia;

	/**
	 * Four CBO 2002 codes that, together with the medico-odontological check, make an initial
	 * listening (`ESCUTA_INICIAL`) be exported as an odontological sheet instead of an individual
	 * one.
	 */
	private final Set<String> CBOS_TECNICOS_ODONTO = Sets.newHashSet("322405", "322415", "322425", "322430");

	/**
	 * Attendance types routed to the procedures-only branch of `getTransport`; holding
	 * `OBSERVACAO` here means an observation record never reaches
	 * `gerarFichasAtendimentoIndividual`.
	 */
	private final List<Long> TIPO_ATEND_PROF_CARACTERIZA_ATENDIMENTO_PROCEDIMENTOS = Arrays.asList(
			TipoAtendimentoProfissionalEnum.ATENDIMENTO_PROCEDIMENTO.getId(),
			TipoAtendimentoProfissionalEnum.OBSERVACAO.getId()
			);

	@PostConstruct
	protected void init() {
		// Runs after constructor injection, so `dao` is already set when these helpers receive it.
		this.avaliacaoElegibilidade = new V550EsusPecFichaAvaliacaoElegibilidade(dao);
		this.zikaMicrocefalia = new V550EsusPecFichaComplementarZikaMicrocefalia(dao);
	}

	/**
	 * processa dados para construir todas as fichas em uma e androidinfos
	 */
	public byte[] getThrift(Long idDado) throws Exception {

		// Any exception from loading or branch selection propagates out before conversion starts.
		V701EsusPecAtendimentoTransport transport = getTransport(idDado);

		EsusPecAtendimentoThrift thrift = new V701EsusPecAtendimentoTransport2Thrift().convert(transport);
		// Thrift `validate` throws if a required field of the generated struct is unset, so an
		// incomplete transport fails here rather than producing bytes.
		thrift.validate();

		return ThriftSerialize.serializeBinaryProtocol(thrift);
	}

	public V701EsusPecAtendimentoTransport getTransport(final Long idDado) throws Exception {

		// The lookups chain, so each one depends on the previous entity's id: attendance, then
		// chart, then citizen.
		AtendimentoProfissional atendimentoProfissionalJPA = dao.find(AtendimentoProfissional.class, idDado);
		Atendimento atendimentoJPA = dao.find(Atendimento.class, atendimentoProfissionalJPA.getAtendimento().getId());
		Prontuario prontuarioJPA = dao.find(Prontuario.class, atendimentoJPA.getProntuario().getId());
		// May be null: `getCidadao` logs and returns null instead of throwing, and only the
		// home-care and eligibility branches reject a null citizen.
		Cidadao cidadaoJPA = getCidadao(prontuarioJPA.getCidadaoId());

		//Microcefalia
		JPAQuery<?> exameRequisitadoQuery = dao.queryFactory()
				.from(exameRequisitado)
				.where(
						exameRequisitado.atendimentoProfissionalResultado().id.eq(idDado)
						.and(exameRequisitado.procedimentoExameDetalheEspecifico().isNotNull())
						);

		// True when at least one exam request whose result belongs to this attendance carries a
		// specific exam detail.
		boolean temExameEspecifico = QueryDslUtils.wrap(exameRequisitadoQuery).exists();

		JPAQuery<?> queryMicrocefalia = dao.queryFactory()
				.from(evolucaoAvaliacaoCiapCid)
				.where(
						evolucaoAvaliacaoCiapCid.atendimentoProfissional().id.eq(idDado)
						.and(evolucaoAvaliacaoCiapCid.cid10().id.eq(CID10_MICROCEFALIA))
						);

		// True when this attendance's evaluation recorded the `CID10_MICROCEFALIA` code; combined
		// with the exam check below, both must hold.
		boolean temCidMicrocefalia = QueryDslUtils.wrap(queryMicrocefalia).exists();


		// Header and citizen fields are filled before branching, so every sheet shares them
		// regardless of type.
		V701EsusPecAtendimentoTransport transport = this.getESUSPECAtendimentoTransport(atendimentoProfissionalJPA, cidadaoJPA);

		Long tipoAtendProfId = atendimentoProfissionalJPA.getTipoAtendimentoProfissional().getId();

		Boolean isObservacao = tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.OBSERVACAO.getId());
		Boolean isEscutaInicial = tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.ESCUTA_INICIAL.getId());
		// Both existence queries run up front for every attendance, even in branches that never
		// read the result.
		Boolean isVacinaRegistrada = this.checkVacinaRegistrada(atendimentoProfissionalJPA.getId());
		Boolean isConsumoAlimentarRegistrado = this.checkFichaConsumoAlimentarRegistrado(atendimentoProfissionalJPA.getId());
		Lotacao lotacao = atendimentoProfissionalJPA.getLotacao();
		String cbo2002 = lotacao.getCbo().getCbo2002();
		Boolean isMedicoOdonto = cboService.verificarCboMedicoOdontologico(cbo2002);
		Boolean isCboEnsinoSuperior = this.cboService.verificarCboEnsinoSuperior(cbo2002);
		// For example, an initial listening by a professional whose CBO is one of
		// `CBOS_TECNICOS_ODONTO` gives true, so the first branch below takes it as odontological.
		Boolean isEscutaInicialOdonto = (isMedicoOdonto || CBOS_TECNICOS_ODONTO.contains(cbo2002)) && isEscutaInicial;
		Boolean isMicrocefalia = temExameEspecifico && temCidMicrocefalia;
		// Collects the RNDS record types this attendance produces; each branch adds to it and it
		// is sent once after branching.
		Set<TipoRegistroRndsEnum> tipoRegistroRndsSet = new HashSet<>();
		
		
		// Branches are tested in order and only the first match runs, so odontological attendances
		// and odontological initial listenings never reach the individual-sheet path.
		if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.ATENDIMENTO_ODONTOLOGICO.getId()) || isEscutaInicialOdonto) {

			VariasLotacoesHeaderTransport variasLotacoesHeaderTransport = lotacaoHeaderTransportService.getVariasLotacoesHeaderTransport(atendimentoProfissionalJPA);
			transport.setFichaAtendimentoOdontologico(atendOdonto.getAtendimentoOdontologico(atendimentoProfissionalJPA, cidadaoJPA,
					isEscutaInicialOdonto, variasLotacoesHeaderTransport));
			// Added whenever this branch runs, whether or not a prescription exists.
			tipoRegistroRndsSet.add(PRESCRICAO_MEDICAMENTO);
			
			if (isVacinaRegistrada) {
				// Vaccination uses the single-lotação header, while the odontological sheet above
				// uses the several-lotações header.
				UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = lotacaoHeaderTransportService
						.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
				transport.setFichaVacinacao(
						atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA, cidadaoJPA, unicaLotacaoHeaderTransport));
				tipoRegistroRndsSet.add(VACINA);
			}
		} else if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.ATENDIMENTO_DOMICILIAR.getId())) {

			// Throws when the citizen could not be loaded, because the home-care sheet is not
			// built without one.
			this.checkCidadaoFichaAd(atendimentoProfissionalJPA, cidadaoJPA);
			VariasLotacoesHeaderTransport variasLotacoesHeaderTransport = lotacaoHeaderTransportService.getVariasLotacoesHeaderTransport(atendimentoProfissionalJPA);
			transport.setFichaAtendimentoDomiciliar(
					atendDomiciliar.getAtendimentoDomiciliar(atendimentoProfissionalJPA, cidadaoJPA, variasLotacoesHeaderTransport));

			// Android-specific home-care info is attached here; no RNDS type is added in this
			// branch, so the set can stay empty.
			transport.setAdAndroid(this.atendDomiciliar.getAdInfoAndroid(atendimentoProfissionalJPA));

		} else if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.AVALIACAO_ELEGIBILIDADE.getId())) {

			this.checkCidadaoFichaAd(atendimentoProfissionalJPA, cidadaoJPA);
			VariasLotacoesHeaderTransport variasLotacoesHeaderTransport = lotacaoHeaderTransportService.getVariasLotacoesHeaderTransport(atendimentoProfissionalJPA);

			transport.setFichaAvaliacaoElegibilidade(this.avaliacaoElegibilidade.getFichaAvaliacao(atendimentoProfissionalJPA,
					cidadaoJPA, variasLotacoesHeaderTransport));
			
			// Reuses the home-care helper for the Android info, as in the home-care branch.
			transport.setAdAndroid(this.atendDomiciliar.getAdInfoAndroid(atendimentoProfissionalJPA));

		} else if (this.TIPO_ATEND_PROF_CARACTERIZA_ATENDIMENTO_PROCEDIMENTOS.contains(tipoAtendProfId)) {			

			UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = lotacaoHeaderTransportService
					.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
			// The final `true` flag is passed because no individual sheet is produced for
			// procedure or observation attendances.
			transport.setFichaProcedimentos(this.atendProced.getProcedimentos(atendimentoProfissionalJPA, cidadaoJPA,
					unicaLotacaoHeaderTransport, true));
			
			if (isVacinaRegistrada) {
				transport.setFichaVacinacao(atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA, cidadaoJPA, unicaLotacaoHeaderTransport));
				tipoRegistroRndsSet.add(VACINA);
			}

		} else if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.VACINACAO.getId())
				&& atendimentoProfissionalJPA.getStRegistroHistorico()) {

			if (isVacinaRegistrada) {
				UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = lotacaoHeaderTransportService
						.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
				transport.setFichaVacinacao(
						atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA, cidadaoJPA, unicaLotacaoHeaderTransport));
				tipoRegistroRndsSet.add(VACINA);
			}

		} else {

			// Everything not matched above, including plain individual attendances and initial
			// listenings by non-odontological CBOs, goes through here.
			this.gerarFichasAtendimentoIndividual(atendimentoProfissionalJPA, prontuarioJPA, cidadaoJPA, transport, tipoRegistroRndsSet,
					isEscutaInicial, isCboEnsinoSuperior, isObservacao, isVacinaRegistrada, isMicrocefalia);

		}
		
		// Called once with whatever the chosen branch collected, possibly an empty set; the
		// consumption sheet below never adds to it.
		this.rndsTransportService.updateRegistroEnvioRnds(atendimentoProfissionalJPA.getUuid(), tipoRegistroRndsSet);

		// Attached independently of the branch, so any attendance type can carry a
		// food-consumption sheet.
		if (Boolean.TRUE.equals(isConsumoAlimentarRegistrado)) {
			transport.setFichaConsumoAlimentar(
					this.atendConsumoAlimentar.getFichaConsumoAlimentar(atendimentoProfissionalJPA, atendimentoJPA, cidadaoJPA));
		}

		return transport;
	}


	/**
	 * Se for escuta inicial e o cbo for de ensino superior cabe como AtendimentoIndividual
	 */
	private void gerarFichasAtendimentoIndividual(AtendimentoProfissional atendimentoProfissionalJPA, Prontuario prontuarioJPA,
			Cidadao cidadaoJPA, V701EsusPecAtendimentoTransport transport,
			Set<TipoRegistroRndsEnum> tipoRegistroRndsSet, boolean isEscutaInicial, boolean isCboEnsinoSuperior,
			boolean isObservacao, boolean isVacinaRegistrada, boolean isMicrocefalia) {
		
		// `&&` binds tighter than `||`: true for any type that is neither initial listening nor
		// observation, or for an initial listening by a higher-education CBO. For example, an
		// initial listening by a non-higher-education CBO gives false, so only the procedures
		// sheet is produced.
		boolean shouldSetFichaAtendimentoIndividual = !isEscutaInicial && !isObservacao || isEscutaInicial && isCboEnsinoSuperior;
		if (shouldSetFichaAtendimentoIndividual) {

			// The individual sheet uses the several-lotações header, while procedures, vaccination
			// and microcephaly use the single-lotação header.
			VariasLotacoesHeaderTransport variasLotacoesHeaderTransport = lotacaoHeaderTransportService.getVariasLotacoesHeaderTransport(atendimentoProfissionalJPA);
			boolean temGravidez = this.getTemGravidez(prontuarioJPA.getId(), atendimentoProfissionalJPA.getId());
			transport.setFichaAtendimentoIndividual(atendIndividual.getAtendimentoIndividual(atendimentoProfissionalJPA,  
					cidadaoJPA, temGravidez, variasLotacoesHeaderTransport));
			// Both the individual-attendance and prescription record types are registered only
			// when the individual sheet is produced.
			tipoRegistroRndsSet.add(ATENDIMENTO_INDIVIDUAL);
			tipoRegistroRndsSet.add(PRESCRICAO_MEDICAMENTO);
			
		}

		// Procedure codes are read once and passed to `getProcedimentos` to avoid querying them
		// again.
		List<String> cdsProcedimentos = this.atendProced.getProcedimentosCdsProcedimentos(atendimentoProfissionalJPA);

		// An initial listening always gets a procedures sheet even with an empty code list; other
		// types get one only if codes exist. The last argument is true exactly when no individual
		// sheet was set.
		if (isEscutaInicial || !cdsProcedimentos.isEmpty()){
			UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = lotacaoHeaderTransportService
					.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
			transport.setFichaProcedimentos(this.atendProced.getProcedimentos(atendimentoProfissionalJPA, cidadaoJPA,
					cdsProcedimentos,unicaLotacaoHeaderTransport, !shouldSetFichaAtendimentoIndividual));
		}
		
		if (isVacinaRegistrada) {
			UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = lotacaoHeaderTransportService
					.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
			transport.setFichaVacinacao(
					atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA, cidadaoJPA, unicaLotacaoHeaderTransport));
			tipoRegistroRndsSet.add(VACINA);

		}
		// True only when `getTransport` found both a specific exam request and the
		// `CID10_MICROCEFALIA` code for this attendance.
		if (isMicrocefalia) {

			UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = lotacaoHeaderTransportService
					.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
			transport.setFichaComplementarZikaMicrocefalia(this.zikaMicrocefalia
					.getFichaComplementarZikaMicrocefalia(atendimentoProfissionalJPA, cidadaoJPA, unicaLotacaoHeaderTransport));
		}
	}

	/**
	 * Only the home-care and eligibility branches call this; other branches accept a null citizen.
	 */
	private void checkCidadaoFichaAd(AtendimentoProfissional atendimentoProfissionalJPA, Cidadao cidadao) throws Exception {
		if (cidadao == null) {
			throw new Exception("cidadao nulo - atendimento uuid: " + atendimentoProfissionalJPA.getUuid());
		}
	}

	/**
	 * Returns whether the latest W78 problem evolution recorded up to this attendance is active.
	 * The subquery takes the highest evolution id among this chart's problems with CIAP
	 * `TipoPreNatal.CIAP_W78` and professional-attendance id at most `idAtendProf`. The outer
	 * query checks that the evolution with that id has `SituacaoProblemaEnum.ATIVO`. For example,
	 * with evolutions 10 (active, attendance 5) and 12 (not active, attendance 7), attendance 6
	 * yields 10 and true, while attendance 8 yields 12 and false.
	 */
	private boolean getTemGravidez(Long idprontuarioJPA, Long idAtendProf) {

		QProblemaEvolucao problemaEvol = QProblemaEvolucao.problemaEvolucao;
		QProblema subProblema = new QProblema("subProblema");
		QProblemaEvolucao subProblemaEvol = new QProblemaEvolucao("subProblemaEvol");
		QCiap ciap = QCiap.ciap;

		// Evolutions are tied to problems by `coUnicoProblema` rather than a direct relation,
		// hence the two-entity `from` with a join condition.
		BooleanExpression where = subProblema.prontuario().id.eq(idprontuarioJPA)
				.and(subProblema.coUnicoProblema.eq(subProblemaEvol.coUnicoProblema)).and(ciap.codigoCiap.eq(TipoPreNatal.CIAP_W78))
				.and(subProblemaEvol.atendimentoProfissional().id.loe(idAtendProf));

		JPAQuery<Long> maxIdProblemaEvolucao = dao.queryFactory().select(subProblemaEvol.id.max())
				.from(subProblema, subProblemaEvol).join(subProblema.ciap(), ciap).where(where);

		// When no W78 evolution qualifies, the max is null, the equality matches no row, and the
		// result is false.
		JPAQuery<?> query = dao.queryFactory().from(problemaEvol)
				.where(problemaEvol.id.eq(maxIdProblemaEvolucao).and(problemaEvol.situacao.eq(SituacaoProblemaEnum.ATIVO)));

		return QueryDslUtils.wrap(query).exists();
	}

	/**
	 * Builds the part common to all sheets: the single-lotação header, identifiers, and citizen
	 * demographics when a citizen is present.
	 */
	private V701EsusPecAtendimentoTransport getESUSPECAtendimentoTransport(AtendimentoProfissional atendimentoProfissionalJPA,
			Cidadao cidadao) {

		V701EsusPecAtendimentoTransport transport = new V701EsusPecAtendimentoTransport();
		UnicaLotacaoHeaderTransport lotacaoHeaderTransport = lotacaoHeaderTransportService
				.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);

		transport.setHeader(lotacaoHeaderTransport);

		if (cidadao != null) {

			transport.setCnsCidadao(cidadao.getCns());
			transport.setCpfCidadao(cidadao.getCpf());
			// The birth date is passed through `getMiddayDate` before storing.
			transport.setDtNascimentoCidadao(EsusDataUtil.getMiddayDate(cidadao.getDataNascimento()));
			transport.setNomeCidadao(cidadao.getNome());
			// Sex is derived from both biological sex and the gender-identity enum through the
			// helper, not copied directly.
			transport.setSexoCidadao(SexoByIdentidadeGeneroHelper.getSexoId(cidadao.getSexo(), cidadao.getIdentidadeGeneroDbEnum()));

			// Birth locality is optional, so the IBGE code is left unset when it is absent.
			if (cidadao.getLocalidadeNascimento() != null) {
				transport.setIbgeNascimento(cidadao.getLocalidadeNascimento().getIbge());
			}

			transport.setNomeMaeCidadao(cidadao.getNomeMae());
		}

		transport.setUuidAtendimento(atendimentoProfissionalJPA.getAtendimento().getUuid());
		transport.setUuidAtendimentoProfissional(atendimentoProfissionalJPA.getUuid());
		// The type id is copied only when a type is set; `getTransport` reads the same type
		// without this guard.
		if (atendimentoProfissionalJPA.getTipoAtendimentoProfissional() != null) {
			transport.setTipoAtendProfId(atendimentoProfissionalJPA.getTipoAtendimentoProfissional().getId());
		}

		return transport;
	}

	/**
	 * Logs and returns null rather than throwing when the service finds no citizen, leaving
	 * callers to decide whether a missing citizen is fatal.
	 */
	private Cidadao getCidadao(Long id) throws T10Exception {

		Cidadao cidadao = this.cidadaoService.getCidadaoById(id);

		if (cidadao == null) {
			log.error("Erro ao carregar o cidadao com id [" + id + "]");
			return null;
		}

		return cidadao;
	}

	/**
	 * True when any vaccination row is linked to this professional attendance; only existence is
	 * checked, not the count.
	 */
	private boolean checkVacinaRegistrada(Long atendimentoId) {
		QVacinacao qVacinacao = QVacinacao.vacinacao;
		return QueryDslUtils.wrap(
				dao.queryFactory().select(qVacinacao.id).from(qVacinacao).where(qVacinacao.atendProf().id.eq(atendimentoId))).exists();
	}

	/**
	 * True when this attendance row has a food-consumption marker set; returns a boxed `Boolean`,
	 * which `getTransport` compares with `Boolean.TRUE`.
	 */
	private Boolean checkFichaConsumoAlimentarRegistrado(Long atendProfId) {
		return QueryDslUtils
				.wrap(dao.queryFactory().select(QAtendimentoProfissional.atendimentoProfissional.id)
						.from(QAtendimentoProfissional.atendimentoProfissional)
						.where(QAtendimentoProfissional.atendimentoProfissional.id.eq(atendProfId))
						.where(QAtendimentoProfissional.atendimentoProfissional.marcadorConsumoAlimentar().id.isNotNull()))
				.exists();
	}


	public V701EsusPecAtendimentoEntity2ThriftConvertibleImpl(final DAO dao,
			final CidadaoService cidadaoService,
			final LotacaoHeaderTransportServiceImpl lotacaoHeaderTransportService,
			final CboServiceImpl cboService,
			final RndsTransportService rndsTransportService,
			final V631EsusPecFichaAtendimentoIndividual atendIndividual,
			final V701EsusPecFichaAtendimentoOdonto atendOdonto,
			final V620EsusPecFichaAtendimentoDomiciliar atendDomiciliar,
			final V631EsusPecFichaProcedimento atendProced,
			final V300EsusPecFichaVacinacao atendVacinacao,
			final V500EsusPecFichaConsumoAlimentar atendConsumoAlimentar) {
		super();
		this.dao = dao;
		this.cidadaoService = cidadaoService;
		this.lotacaoHeaderTransportService = lotacaoHeaderTransportService;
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
