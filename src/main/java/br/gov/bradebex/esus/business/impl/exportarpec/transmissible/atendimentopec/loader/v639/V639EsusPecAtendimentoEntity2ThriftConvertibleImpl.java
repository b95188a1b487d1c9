/*
 * Builds the export payload for one professional attendance record and serializes it to Thrift
 * binary. getTransport first loads the attendance-profissional, its atendimento, the prontuario
 * and the citizen, and runs several existence queries. It then picks one branch by attendance type
 * and fills the matching fichas on a V639EsusPecAtendimentoTransport, handing each ficha to an
 * injected or init-built builder. Along the way it collects the RNDS record types that apply and
 * passes them to RndsTransportService before the optional consumo alimentar ficha is added.
 * getThrift converts the finished transport, validates it and returns the bytes.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v639;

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
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v701.V701EsusPecFichaAtendimentoOdonto;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.common.LotacaoHeaderTransportServiceImpl;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.common.RndsTransportService;
import br.gov.bradebex.esus.cds.transport.dto.common.UnicaLotacaoHeaderTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.VariasLotacoesHeaderTransport;
import br.gov.bradebex.esus.cds.transport.generated.thrift.pec.EsusPecAtendimentoThrift;
import br.gov.bradebex.esus.cds.v639.common.api.generated.converter.V639EsusPecAtendimentoTransport2Thrift;
import br.gov.bradebex.esus.cds.v639.dto.pec.V639EsusPecAtendimentoTransport;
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
 * Spring component whose state is only injected or built once in init, so no field changes during
 * a getTransport call.
 */
@Component
public class V639EsusPecAtendimentoEntity2ThriftConvertibleImpl {

	private static final Logger log = LoggerFactory.getLogger(V639EsusPecAtendimentoEntity2ThriftConvertibleImpl.class);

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
	/**
	 * These two builders are not constructor-injected: they take the DAO directly and are created
	 * in init, which is why they cannot be final.
	 */
	private V550EsusPecFichaAvaliacaoElegibilidade avaliacaoElegibilidade;
	private V550EsusPecFichaComplementarZikaMicrocefalia zikaMicrocefalia;

	/**
	 * CBO 2002 codes that, combined with escuta inicial, send the attendance to the odontological
	 * branch even when cboService does not classify the CBO as medical/dental.
	 */
	private final Set<String> CBOS_TECNICOS_ODONTO = Sets.newHashSet(
			"322405", "322415", "322425",
			"322430"
	);

	/**
	 * Attendance type ids that the procedures-only branch of getTransport matches, provided none
	 * of the earlier branches matched first.
	 */
	private final List<Long> TIPO_ATEND_PROF_CARACTERIZA_ATENDIMENTO_PROCEDIMENTOS = Arrays.asList(
			TipoAtendimentoProfissionalEnum.ATENDIMENTO_PROCEDIMENTO.getId(),
			TipoAtendimentoProfissionalEnum.OBSERVACAO.getId()
	);

	@PostConstruct
	protected void init() {
		// Runs after constructor injection, so this.dao is already set; both builders must exist
		// before getTransport reaches the elegibility or microcephaly paths.
		this.avaliacaoElegibilidade = new V550EsusPecFichaAvaliacaoElegibilidade(this.dao);
		this.zikaMicrocefalia = new V550EsusPecFichaComplementarZikaMicrocefalia(this.dao);
	}

	/**
	 * Every lookup, validation or serialization failure propagates as an exception, so no partial
	 * byte array is ever returned; note that getTransport also updates RNDS registration before
	 * conversion.
	 */
	public byte[] getThrift(Long idDado) throws Exception {
		final V639EsusPecAtendimentoTransport transport = getTransport(idDado);
		final EsusPecAtendimentoThrift thrift = new V639EsusPecAtendimentoTransport2Thrift().convert(transport); 

		// Validation runs before serialization, so a transport that lacks data the Thrift struct
		// requires fails here instead of producing bytes.
		thrift.validate();

		return ThriftSerialize.serializeBinaryProtocol(thrift);
	}

	/**
	 * Loads the entity chain, computes flags, fills fichas for the first matching attendance-type
	 * branch, reports RNDS types, then adds the consumo alimentar ficha when marked.
	 */
	public V639EsusPecAtendimentoTransport getTransport(Long idDado) throws Exception {
		final AtendimentoProfissional atendimentoProfissionalJPA = this.dao
				.find(AtendimentoProfissional.class, idDado);
		// Each entity is re-read by id through the DAO, following the chain
		// attendance-profissional to atendimento to prontuario to citizen.
		final Atendimento atendimentoJPA = this.dao.find(Atendimento.class,
				atendimentoProfissionalJPA.getAtendimento().getId());
		final Prontuario prontuarioJPA = this.dao.find(Prontuario.class, atendimentoJPA.getProntuario().getId());
		// May be null (see getCidadao); only the home-care and elegibility branches reject a null
		// citizen, the other branches pass it on to their builders.
		final Cidadao cidadaoJPA = getCidadao(prontuarioJPA.getCidadaoId());

		// Looks for requested exams whose result was recorded in this attendance and that carry a
		// specific exam detail.
		final JPAQuery<?> exameRequisitadoQuery = this.dao
						.queryFactory()
						.from(QExameRequisitado.exameRequisitado)
						.where(QExameRequisitado.exameRequisitado.atendimentoProfissionalResultado().id.eq(idDado)
						.and(QExameRequisitado.exameRequisitado.procedimentoExameDetalheEspecifico().isNotNull()));

		final boolean temExameEspecifico = QueryDslUtils.wrap(exameRequisitadoQuery).exists();

		// Looks for an evaluation in this attendance coded with the CID10 microcephaly id.
		final JPAQuery<?> queryMicrocefalia = this.dao.queryFactory().from(QEvolucaoAvaliacaoCiapCid.evolucaoAvaliacaoCiapCid)
				.where(QEvolucaoAvaliacaoCiapCid.evolucaoAvaliacaoCiapCid.atendimentoProfissional().id.eq(idDado)
				.and(QEvolucaoAvaliacaoCiapCid.evolucaoAvaliacaoCiapCid.cid10().id.eq(PuericulturaGestacaoCiapCidEnum.CID10_MICROCEFALIA)));

		final boolean temCidMicrocefalia = QueryDslUtils.wrap(queryMicrocefalia).exists();
		// Base transport with header, citizen and UUID fields is created first; each branch below
		// only adds fichas to it.
		final V639EsusPecAtendimentoTransport transport = getESUSPECAtendimentoTransport(atendimentoProfissionalJPA, cidadaoJPA);
		final Long tipoAtendProfId = atendimentoProfissionalJPA.getTipoAtendimentoProfissional().getId();
		final Boolean isObservacao = tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.OBSERVACAO.getId());
		final Boolean isEscutaInicial = tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.ESCUTA_INICIAL.getId());
		final Boolean isVacinaRegistrada = checkVacinaRegistrada(atendimentoProfissionalJPA.getId());
		final Boolean isConsumoAlimentarRegistrado = checkFichaConsumoAlimentarRegistrado(atendimentoProfissionalJPA.getId());
		final Lotacao lotacao = atendimentoProfissionalJPA.getLotacao();
		final String cbo2002 = lotacao.getCbo().getCbo2002();
		final Boolean isMedicoOdonto = this.cboService.verificarCboMedicoOdontologico(cbo2002);
		final Boolean isCboEnsinoSuperior = this.cboService.verificarCboEnsinoSuperior(cbo2002);
		// Example: CBO 322405 in an escuta inicial yields true even if
		// verificarCboMedicoOdontologico returns false; the same CBO in any other attendance type
		// yields false.
		final Boolean isEscutaInicialOdonto = (isMedicoOdonto || this.CBOS_TECNICOS_ODONTO.contains(cbo2002))
				&& isEscutaInicial;
		// Both conditions are required: a microcephaly CID without a specific requested exam, or
		// the reverse, produces no complementary ficha.
		final Boolean isMicrocefalia = temExameEspecifico && temCidMicrocefalia;

		VariasLotacoesHeaderTransport variasLotacoesHeaderTransport;

		// Can stay empty, for example in the home-care and elegibility branches, and is still
		// passed to updateRegistroEnvioRnds.
		Set<TipoRegistroRndsEnum> tipoRegistroRndsSet = new HashSet<>();

		// Branches are tested in order and only the first match runs, so odontological attendance
		// or dental escuta inicial takes precedence over every later type check.
		if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.ATENDIMENTO_ODONTOLOGICO.getId()) || isEscutaInicialOdonto) {
			variasLotacoesHeaderTransport = this.lotacaoHeaderTransportService
					.getVariasLotacoesHeaderTransport(atendimentoProfissionalJPA);
			transport.setFichaAtendimentoOdontologico(this.atendOdonto.getAtendimentoOdontologico(
					atendimentoProfissionalJPA, cidadaoJPA, isEscutaInicialOdonto, variasLotacoesHeaderTransport));
			// Added unconditionally on the odontological path, together with VACINA when vaccines
			// are registered.
			tipoRegistroRndsSet.add(TipoRegistroRndsEnum.PRESCRICAO_MEDICAMENTO);

			if (isVacinaRegistrada) {
				UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = this.lotacaoHeaderTransportService.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
				transport.setFichaVacinacao(this.atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA, cidadaoJPA, unicaLotacaoHeaderTransport));
				tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
			}
		} else if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.ATENDIMENTO_DOMICILIAR.getId())) {
			// Home-care fichas need a citizen; a null one aborts the whole export with an
			// exception naming the attendance UUID.
			checkCidadaoFichaAd(atendimentoProfissionalJPA, cidadaoJPA);
			variasLotacoesHeaderTransport = this.lotacaoHeaderTransportService
					.getVariasLotacoesHeaderTransport(atendimentoProfissionalJPA);
			transport.setFichaAtendimentoDomiciliar(this.atendDomiciliar.getAtendimentoDomiciliar(
					atendimentoProfissionalJPA, cidadaoJPA, variasLotacoesHeaderTransport));
			// AD android info comes from the home-care builder here and in the elegibility branch
			// alike.
			transport.setAdAndroid(this.atendDomiciliar.getAdInfoAndroid(atendimentoProfissionalJPA));
		} else if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.AVALIACAO_ELEGIBILIDADE.getId())) {
			// Same null-citizen rule as the home-care branch.
			checkCidadaoFichaAd(atendimentoProfissionalJPA, cidadaoJPA);
			variasLotacoesHeaderTransport = this.lotacaoHeaderTransportService
					.getVariasLotacoesHeaderTransport(atendimentoProfissionalJPA);
			transport.setFichaAvaliacaoElegibilidade(this.avaliacaoElegibilidade.getFichaAvaliacao(
					atendimentoProfissionalJPA, cidadaoJPA, variasLotacoesHeaderTransport));
			transport.setAdAndroid(this.atendDomiciliar.getAdInfoAndroid(atendimentoProfissionalJPA));
		} else if (this.TIPO_ATEND_PROF_CARACTERIZA_ATENDIMENTO_PROCEDIMENTOS.contains(tipoAtendProfId)) {
			// One single-lotação header is shared by the procedures and vaccination fichas of this
			// branch.
			UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = this.lotacaoHeaderTransportService.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
			// Passes true unconditionally, while the individual path passes true only when no
			// individual ficha is produced.
			transport.setFichaProcedimentos(this.atendProced.getProcedimentos(atendimentoProfissionalJPA, cidadaoJPA, unicaLotacaoHeaderTransport, true));
			
			if(isVacinaRegistrada) {		
				transport.setFichaVacinacao(this.atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA, cidadaoJPA, unicaLotacaoHeaderTransport));
				tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
			}
		} else if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.VACINACAO.getId())
				&& atendimentoProfissionalJPA.getStRegistroHistorico()) {
			// Reached only for a VACINACAO attendance flagged as historic; a non-historic one
			// falls through to the individual branch, and a historic one without vaccine rows
			// yields no ficha.
			if (isVacinaRegistrada) {
				UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = this.lotacaoHeaderTransportService.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
				transport.setFichaVacinacao(this.atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA, cidadaoJPA, unicaLotacaoHeaderTransport));
				tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
			}

		} else {
			// Everything else, including escuta inicial by non-dental CBOs, goes through the
			// individual path, which can emit several fichas at once.
			gerarFichasAtendimentoIndividual(atendimentoProfissionalJPA, prontuarioJPA, cidadaoJPA, transport,
					tipoRegistroRndsSet, isEscutaInicial, isCboEnsinoSuperior, isObservacao, isVacinaRegistrada, isMicrocefalia);
		}

		// Runs after every branch so the set is complete; it is keyed by the
		// attendance-profissional UUID.
		this.rndsTransportService.updateRegistroEnvioRnds(atendimentoProfissionalJPA.getUuid(), tipoRegistroRndsSet);

		// Independent of the branch taken, and it adds no RNDS type because the RNDS update has
		// already run.
		if(Boolean.TRUE.equals(isConsumoAlimentarRegistrado)) {
			transport.setFichaConsumoAlimentar(this.atendConsumoAlimentar.getFichaConsumoAlimentar(atendimentoProfissionalJPA, atendimentoJPA, cidadaoJPA));
		}
		
		return transport;
	}

	/**
	 * Fills the individual, procedures, vaccination and microcephaly fichas independently, so one
	 * attendance can carry any combination; it also adds ATENDIMENTO_INDIVIDUAL,
	 * PRESCRICAO_MEDICAMENTO and VACINA to the caller's set as fichas are built.
	 */
	private void gerarFichasAtendimentoIndividual(final AtendimentoProfissional atendimentoProfissionalJPA,
			final Prontuario prontuarioJPA, final Cidadao cidadaoJPA, final V639EsusPecAtendimentoTransport transport,
			Set<TipoRegistroRndsEnum> tipoRegistroRndsSet,
			final boolean isEscutaInicial, final boolean isCboEnsinoSuperior, final boolean isObservacao, final boolean isVacinaRegistrada,
			final boolean isMicrocefalia) {
		// && binds tighter than ||. Example: escuta inicial with a non-higher-education CBO gives
		// (false && ...) || (true && false) = false; escuta inicial with a higher-education CBO
		// gives true; a regular attendance gives true.
		final boolean shouldSetFichaAtendimentoIndividual = !isEscutaInicial && !isObservacao
				|| (isEscutaInicial && isCboEnsinoSuperior);

		if (shouldSetFichaAtendimentoIndividual) {
			final VariasLotacoesHeaderTransport variasLotacoesHeaderTransport = this.lotacaoHeaderTransportService
					.getVariasLotacoesHeaderTransport(atendimentoProfissionalJPA);
			// Pregnancy is computed only when an individual ficha is built, since only that
			// builder takes it.
			final boolean temGravidez = getTemGravidez(prontuarioJPA.getId(), atendimentoProfissionalJPA.getId());

			transport.setFichaAtendimentoIndividual(this.atendIndividual.getAtendimentoIndividual(atendimentoProfissionalJPA,
					cidadaoJPA, temGravidez, variasLotacoesHeaderTransport
			));
			tipoRegistroRndsSet.add(TipoRegistroRndsEnum.ATENDIMENTO_INDIVIDUAL);
			tipoRegistroRndsSet.add(TipoRegistroRndsEnum.PRESCRICAO_MEDICAMENTO);
		}

		// An empty code list with no escuta inicial means no procedures ficha is produced.
		final List<String> cdsProcedimentos = this.atendProced.getProcedimentosCdsProcedimentos(atendimentoProfissionalJPA);
		if (isEscutaInicial || !cdsProcedimentos.isEmpty()) {
		  UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = this.lotacaoHeaderTransportService
          .getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
			  // The last argument is the negation of shouldSetFichaAtendimentoIndividual, true
			  // when this attendance contributes no individual ficha, for example escuta inicial
			  // by a non-higher-education CBO.
			  transport.setFichaProcedimentos(this.atendProced.getProcedimentos(atendimentoProfissionalJPA, cidadaoJPA, cdsProcedimentos,
			      unicaLotacaoHeaderTransport, !shouldSetFichaAtendimentoIndividual));
		}
		
		// Independent of the two fichas above; a fresh single-lotação header is fetched for each
		// ficha.
		if (isVacinaRegistrada) {								
			UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = this.lotacaoHeaderTransportService
					.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
			transport.setFichaVacinacao(this.atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA,
					cidadaoJPA, unicaLotacaoHeaderTransport));
			tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
		}

		// Only this path considers microcephaly; the other branches of getTransport never read
		// isMicrocefalia.
		if (isMicrocefalia) {
			UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = this.lotacaoHeaderTransportService.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
			transport.setFichaComplementarZikaMicrocefalia(this.zikaMicrocefalia.getFichaComplementarZikaMicrocefalia(atendimentoProfissionalJPA, cidadaoJPA, unicaLotacaoHeaderTransport));
		}
	}

	/**
	 * Returns normally for a non-null citizen and has no other effect; otherwise throws a checked
	 * Exception carrying the attendance UUID.
	 */
	private void checkCidadaoFichaAd(final AtendimentoProfissional atendimentoProfissionalJPA, final Cidadao cidadao)
			throws Exception {
		if (cidadao == null) {
			throw new Exception("cidadao nulo - atendimento uuid: " + atendimentoProfissionalJPA.getUuid());
		}
	}

	/**
	 * True when the latest W78 problem evolution of the prontuario, up to this attendance, is
	 * ATIVO. Example: evolutions 10 (ATIVO, attendance 5) and 20 (not ATIVO, attendance 8); for
	 * attendance 7 the max id is 10, giving true; for attendance 9 it is 20, giving false.
	 */
	private boolean getTemGravidez(final Long idprontuarioJPA, final Long idAtendProf) {
		final QProblemaEvolucao problemaEvol = QProblemaEvolucao.problemaEvolucao;

		// Aliased copies keep the subquery's entities distinct from the outer problemaEvol.
		final QProblema subProblema = new QProblema("subProblema");
		final QProblemaEvolucao subProblemaEvol = new QProblemaEvolucao("subProblemaEvol");
		final QCiap ciap = QCiap.ciap;
		// Evolutions are paired with problems by coUnicoProblema, and loe on the attendance id
		// keeps evolutions recorded up to and including the current attendance.
		final BooleanExpression where = subProblema.prontuario().id.eq(idprontuarioJPA)
				.and(subProblema.coUnicoProblema.eq(subProblemaEvol.coUnicoProblema))
				.and(ciap.codigoCiap.eq(TipoPreNatal.CIAP_W78))
				.and(subProblemaEvol.atendimentoProfissional().id.loe(idAtendProf));
		
		// Scalar subquery yielding the highest matching evolution id, compared against in the
		// outer where.
		final JPAQuery<Long> maxIdProblemaEvolucao = this.dao.queryFactory().select(subProblemaEvol.id.max())
				.from(subProblema, subProblemaEvol).join(subProblema.ciap(), ciap).where(where);
		final JPAQuery<?> query = this.dao.queryFactory().from(problemaEvol).where(problemaEvol.id.eq(maxIdProblemaEvolucao)
				.and(problemaEvol.situacao.eq(SituacaoProblemaEnum.ATIVO)));

		// With no matching W78 evolution the max is null, no row matches, and the result is false.
		return QueryDslUtils.wrap(query).exists();
	}

	/**
	 * Header and UUIDs are always set; citizen and type fields only when their sources are
	 * non-null.
	 */
	private V639EsusPecAtendimentoTransport getESUSPECAtendimentoTransport(AtendimentoProfissional atendimentoProfissionalJPA, final Cidadao cidadao) {
		final V639EsusPecAtendimentoTransport transport = new V639EsusPecAtendimentoTransport();
		final UnicaLotacaoHeaderTransport lotacaoHeaderTransport = this.lotacaoHeaderTransportService
				.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);

		transport.setHeader(lotacaoHeaderTransport);

		// A null citizen leaves every citizen field unset, but the transport is still returned.
		if (cidadao != null) {
			transport.setCnsCidadao(cidadao.getCns());
			transport.setCpfCidadao(cidadao.getCpf());
			transport.setDtNascimentoCidadao(EsusDataUtil.getMiddayDate(cidadao.getDataNascimento()));
			transport.setNomeCidadao(cidadao.getNome());
			transport.setSexoCidadao(SexoByIdentidadeGeneroHelper.getSexoId(cidadao.getSexo(), cidadao.getIdentidadeGeneroDbEnum()));
			
			// Birth IBGE code is set only when a birth locality is recorded.
			if(cidadao.getLocalidadeNascimento() != null) {
				transport.setIbgeNascimento(cidadao.getLocalidadeNascimento().getIbge());
			}			
			transport.setNomeMaeCidadao(cidadao.getNomeMae());
		}
		
		transport.setUuidAtendimento(atendimentoProfissionalJPA.getAtendimento().getUuid());
		transport.setUuidAtendimentoProfissional(atendimentoProfissionalJPA.getUuid());
		
		// Guarded here, although getTransport reads the same type id right after this call.
		if (atendimentoProfissionalJPA.getTipoAtendimentoProfissional() != null) {
			transport.setTipoAtendProfId(atendimentoProfissionalJPA.getTipoAtendimentoProfissional().getId());
		}

		return transport;
	}

	/**
	 * Logs an error and returns null when the service finds no citizen; callers must handle the
	 * null.
	 */
	private Cidadao getCidadao(final Long id) throws T10Exception {
		final Cidadao cidadao = this.cidadaoService.getCidadaoById(id);
		if (cidadao == null) {
			log.error("Erro ao carregar o cidadao com id [" + id + "]");
			return null;
		}

		return cidadao;
	}
	
	/**
	 * Called with the attendance-profissional id; true when any vaccination row is linked to it.
	 */
	private boolean checkVacinaRegistrada(Long atendimentoId) {
		QVacinacao qVacinacao = QVacinacao.vacinacao;
		
		return QueryDslUtils.wrap(
				this.dao.queryFactory().select(qVacinacao.id).from(qVacinacao).where(qVacinacao.atendProf().id.eq(atendimentoId))
				).exists();
	}	 

	/**
	 * True when the attendance-profissional row has a consumo alimentar marker; the two where
	 * calls are combined with AND. Returns a boxed Boolean, which the caller checks with
	 * Boolean.TRUE.equals.
	 */
	private Boolean checkFichaConsumoAlimentarRegistrado(Long atendProfId) {
		
		return QueryDslUtils.wrap(
				this.dao.queryFactory()
				.select(QAtendimentoProfissional.atendimentoProfissional.id)
				.from(QAtendimentoProfissional.atendimentoProfissional)
				.where(QAtendimentoProfissional.atendimentoProfissional.id.eq(atendProfId))
				.where(QAtendimentoProfissional.atendimentoProfissional.marcadorConsumoAlimentar().id.isNotNull())).exists();
  }
	
	/**
	 * Takes eleven collaborators; the elegibility and microcephaly builders are absent here and
	 * created in init from the injected DAO.
	 */
	public V639EsusPecAtendimentoEntity2ThriftConvertibleImpl(final DAO dao, final CidadaoService cidadaoService,
			final LotacaoHeaderTransportServiceImpl lotacaoHeaderTransportService, final CboServiceImpl cboService,
			final RndsTransportService rndsTransportService, final V631EsusPecFichaAtendimentoIndividual atendIndividual,
			final V701EsusPecFichaAtendimentoOdonto atendOdonto, final V620EsusPecFichaAtendimentoDomiciliar atendDomiciliar,
			final V631EsusPecFichaProcedimento atendProced, final V300EsusPecFichaVacinacao atendVacinacao,
			final V500EsusPecFichaConsumoAlimentar atendConsumoAlimentar) {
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
