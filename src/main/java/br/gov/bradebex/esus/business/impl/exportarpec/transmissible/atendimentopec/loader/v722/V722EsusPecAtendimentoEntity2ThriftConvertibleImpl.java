/*
 * Builds the export record for one professional attendance. It loads the attendance with its
 * parent attendance, chart and citizen, and fills a base transport with the header and
 * identifiers. It then picks the forms to attach from the attendance type, the occupation code and
 * what was recorded (vaccines, exams, CID entries, food consumption). getThrift turns that
 * transport into a validated Thrift object serialized in binary form. While routing, getTransport
 * collects the RNDS record kinds the attendance produced and passes them to the RNDS transport
 * service before returning.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v722;

import static br.gov.braretro.common.utils.date.EsusDataUtil.getMiddayDate;
import static br.gov.bradebex.esus.model.res.exame.q4.QExameRequisitado.exameRequisitado;
import static br.gov.bradebex.esus.model.res.q4.QEvolucaoAvaliacaoCiapCid.evolucaoAvaliacaoCiapCid;
import static br.gov.bradebex.esus.model.res.q4.QProblemaEvolucao.problemaEvolucao;

import br.gov.braretro.common.utils.ThriftSerialize;
import br.gov.bradebex.esus.CidadaoService;
import br.gov.bradebex.esus.atendimento.prenatal.TipoPreNatal;
import br.gov.bradebex.esus.atendimento.puericultura.PuericulturaGestacaoCiapCidEnum;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v500.V500EsusPecFichaConsumoAlimentar;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v550.V550EsusPecFichaAvaliacaoElegibilidade;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v550.V550EsusPecFichaComplementarZikaMicrocefalia;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v620.V620EsusPecFichaAtendimentoDomiciliar;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v631.V631EsusPecFichaProcedimento;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v720.V720EsusPecFichaAtendimentoIndividual;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v720.V720EsusPecFichaAtendimentoOdonto;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.common.LotacaoHeaderTransportServiceImpl;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.common.RndsTransportService;
import br.gov.bradebex.esus.cds.transport.dto.common.UnicaLotacaoHeaderTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.VariasLotacoesHeaderTransport;
import br.gov.bradebex.esus.cds.transport.generated.thrift.pec.EsusPecAtendimentoThrift;
import br.gov.bradebex.esus.cds.v723.common.api.generated.converter.V723EsusPecAtendimentoTransport2Thrift;
import br.gov.bradebex.esus.cds.v723.transport.dto.pec.V723EsusPecAtendimentoTransport;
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

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class V722EsusPecAtendimentoEntity2ThriftConvertibleImpl {

	private static final Logger log = LoggerFactory.getLogger(V722EsusPecAtendimentoEntity2ThriftConvertibleImpl.class);

	/**
	 * Occupation codes that, together with the dental check in cboService, make an initial
	 * listening count as dental and be routed to the dental form instead of the individual path.
	 */
	private final Set<String> CBOS_TECNICOS_ODONTO = Sets.newHashSet("322405", "322415", "322425", "322430");

	/**
	 * Attendance types routed straight to the procedures form in getTransport, ahead of the final
	 * branch that calls gerarFichasAtendimentoIndividual.
	 */
	private final List<Long> TIPO_ATEND_PROF_CARACTERIZA_ATENDIMENTO_PROCEDIMENTOS = Arrays
			.asList(TipoAtendimentoProfissionalEnum.ATENDIMENTO_PROCEDIMENTO.getId(), TipoAtendimentoProfissionalEnum.OBSERVACAO.getId());

	private final DAO dao;
	private final LotacaoHeaderTransportServiceImpl lotacaoHeaderTransportService;
	private final CidadaoService cidadaoService;
	private final CboServiceImpl cboService;
	private final RndsTransportService rndsTransportService;

	private final V720EsusPecFichaAtendimentoIndividual atendIndividual;
	private final V720EsusPecFichaAtendimentoOdonto atendOdonto;
	private final V620EsusPecFichaAtendimentoDomiciliar atendDomiciliar;
	private final V631EsusPecFichaProcedimento atendProced;
	private final V722EsusPecFichaVacinacao atendVacinacao;
	private final V500EsusPecFichaConsumoAlimentar atendConsumoAlimentar;
	/**
	 * Not final, so the Lombok constructor does not inject these two builders; init creates them
	 * from the DAO instead.
	 */
	private V550EsusPecFichaAvaliacaoElegibilidade avaliacaoElegibilidade;
	private V550EsusPecFichaComplementarZikaMicrocefalia zikaMicrocefalia;

	/**
	 * Runs after constructor injection, so dao is already set when the two builders are created.
	 */
	@PostConstruct
	protected void init() {
		this.avaliacaoElegibilidade = new V550EsusPecFichaAvaliacaoElegibilidade(dao);
		this.zikaMicrocefalia = new V550EsusPecFichaComplementarZikaMicrocefalia(dao);
	}

	/**
	 * Builds the transport for idDado, converts it with the v723 converter, and serializes the
	 * result using the Thrift binary protocol.
	 */
	public byte[] getThrift(final Long idDado) throws Exception {
		final V723EsusPecAtendimentoTransport transport = this.getTransport(idDado);
		final EsusPecAtendimentoThrift thrift = new V723EsusPecAtendimentoTransport2Thrift().convert(transport);
		// Thrift's generated validate throws if a required field is unset, so an incomplete record
		// fails here rather than being serialized.
		thrift.validate();
		return ThriftSerialize.serializeBinaryProtocol(thrift);
	}

	/**
	 * idDado is a professional-attendance id; each following find uses an id read from the
	 * previous entity, so the chain runs from attendance to parent attendance, then chart, then
	 * citizen.
	 */
	public V723EsusPecAtendimentoTransport getTransport(final Long idDado) throws Exception {
		final AtendimentoProfissional atendimentoProfissionalJPA = dao.find(AtendimentoProfissional.class, idDado);
		final Atendimento atendimentoJPA = dao.find(Atendimento.class, atendimentoProfissionalJPA.getAtendimento().getId());
		final Prontuario prontuarioJPA = dao.find(Prontuario.class, atendimentoJPA.getProntuario().getId());
		// May be null, because getCidadao only logs a missing citizen; the home-care and
		// eligibility branches reject a null citizen through checkCidadaoFichaAd.
		final Cidadao cidadaoJPA = this.getCidadao(prontuarioJPA.getCidadaoId());
		// Matches exams whose result was recorded in this attendance and that carry a specific
		// exam detail.
		final JPAQuery<?> exameRequisitadoQuery = dao.queryFactory().from(exameRequisitado)
				.where(exameRequisitado.atendimentoProfissionalResultado().id.eq(idDado)
						.and(exameRequisitado.procedimentoExameDetalheEspecifico().isNotNull()));
		final boolean temExameEspecifico = QueryDslUtils.wrap(exameRequisitadoQuery).exists();
		// Matches evaluation CIAP/CID entries of this attendance coded with the microcephaly
		// CID10.
		final JPAQuery<?> queryMicrocefalia = dao.queryFactory()
				.from(evolucaoAvaliacaoCiapCid)
				.where(evolucaoAvaliacaoCiapCid.atendimentoProfissional().id.eq(idDado).and(
						evolucaoAvaliacaoCiapCid.cid10().id.eq(PuericulturaGestacaoCiapCidEnum.CID10_MICROCEFALIA)));
		final boolean temCidMicrocefalia = QueryDslUtils.wrap(queryMicrocefalia).exists();

		// The base transport carries the header and identifiers; the branches below only attach
		// forms to it.
		final V723EsusPecAtendimentoTransport transport = this.getESUSPECAtendimentoTransport(atendimentoProfissionalJPA, cidadaoJPA);

		final Long tipoAtendProfId = atendimentoProfissionalJPA.getTipoAtendimentoProfissional().getId();
		final boolean isObservacao = tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.OBSERVACAO.getId());
		final boolean isEscutaInicial = tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.ESCUTA_INICIAL.getId());
		final boolean isVacinaRegistrada = this.checkVacinaRegistrada(atendimentoProfissionalJPA.getId());
		final Boolean isConsumoAlimentarRegistrado = this.checkFichaConsumoAlimentarRegistrado(atendimentoProfissionalJPA.getId());
		final Lotacao lotacao = atendimentoProfissionalJPA.getLotacao();
		final String cbo2002 = lotacao.getCbo().getCbo2002();
		final Boolean isMedicoOdonto = this.cboService.verificarCboMedicoOdontologico(cbo2002);
		final Boolean isCboEnsinoSuperior = this.cboService.verificarCboEnsinoSuperior(cbo2002);
		// Example: an ESCUTA_INICIAL attendance with code 322405 gives true, sending it to the
		// dental branch, while the same attendance with a code outside the set that the service
		// does not mark dental gives false.
		final boolean isEscutaInicialOdonto = (isMedicoOdonto || CBOS_TECNICOS_ODONTO.contains(cbo2002)) && isEscutaInicial;

		// The Zika/microcephaly complement is only built when both a specific exam and the
		// microcephaly CID are present.
		final boolean isMicrocefalia = temExameEspecifico && temCidMicrocefalia;

		// Collects the RNDS record kinds this attendance produces; it is sent at the end even when
		// empty.
		final Set<TipoRegistroRndsEnum> tipoRegistroRndsSet = new HashSet<>();

		// Dental attendances and dental initial listenings take the else branch; every other type
		// is routed by the chain below.
		if (!(tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.ATENDIMENTO_ODONTOLOGICO.getId()) || isEscutaInicialOdonto)) {

			if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.ATENDIMENTO_DOMICILIAR.getId())) {

				// Home-care forms need a citizen, so a missing one aborts the export with an
				// exception.
				this.checkCidadaoFichaAd(atendimentoProfissionalJPA, cidadaoJPA);

				final VariasLotacoesHeaderTransport variasLotacoesHeaderTransport = lotacaoHeaderTransportService.getVariasLotacoesHeaderTransport(atendimentoProfissionalJPA);
				transport.setFichaAtendimentoDomiciliar(
						atendDomiciliar.getAtendimentoDomiciliar(atendimentoProfissionalJPA, cidadaoJPA, variasLotacoesHeaderTransport));
				// The Android info comes from the home-care builder and is also reused for
				// eligibility evaluations below.
				transport.setAdAndroid(atendDomiciliar.getAdInfoAndroid(atendimentoProfissionalJPA));

			} else if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.AVALIACAO_ELEGIBILIDADE.getId())) {

				// Same citizen requirement as home care.
				this.checkCidadaoFichaAd(atendimentoProfissionalJPA, cidadaoJPA);

				final VariasLotacoesHeaderTransport variasLotacoesHeaderTransport = lotacaoHeaderTransportService.getVariasLotacoesHeaderTransport(atendimentoProfissionalJPA);
				transport.setFichaAvaliacaoElegibilidade(
						avaliacaoElegibilidade.getFichaAvaliacao(atendimentoProfissionalJPA, cidadaoJPA, variasLotacoesHeaderTransport));
				transport.setAdAndroid(atendDomiciliar.getAdInfoAndroid(atendimentoProfissionalJPA));

			} else if (TIPO_ATEND_PROF_CARACTERIZA_ATENDIMENTO_PROCEDIMENTOS.contains(tipoAtendProfId)) {

				// Procedure attendances use a single-allocation header, while home care and
				// eligibility use the multi-allocation one.
				final UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = lotacaoHeaderTransportService.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
				transport.setFichaProcedimentos(
						atendProced.getProcedimentos(atendimentoProfissionalJPA, cidadaoJPA, unicaLotacaoHeaderTransport, true));

				// Vaccines registered during a procedure or observation attendance add a
				// vaccination form and the VACINA kind.
				if (isVacinaRegistrada) {
					transport.setFichaVacinacao(
							atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA, cidadaoJPA, unicaLotacaoHeaderTransport));
					tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
				}

			} else if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.VACINACAO.getId())
					&& atendimentoProfissionalJPA.getStRegistroHistorico()) {

				// Only vaccination attendances flagged as historic records reach this branch. A
				// vaccination attendance without that flag falls through to the final else and is
				// handled by gerarFichasAtendimentoIndividual.
				if (isVacinaRegistrada) {
					final UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = lotacaoHeaderTransportService.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
					transport.setFichaVacinacao(
							atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA, cidadaoJPA, unicaLotacaoHeaderTransport));
					tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
				}

			} else {
				// Covers every type not matched above, including initial listenings by non-dental
				// professionals.
				this.gerarFichasAtendimentoIndividual(atendimentoProfissionalJPA, prontuarioJPA, cidadaoJPA, transport, tipoRegistroRndsSet,
						isEscutaInicial, isCboEnsinoSuperior, isObservacao, isVacinaRegistrada, isMicrocefalia);
			}

		} else {

			// Dental branch: the dental builder receives isEscutaInicialOdonto so it can tell a
			// dental initial listening from a full dental attendance.
			final VariasLotacoesHeaderTransport variasLotacoesHeaderTransport = lotacaoHeaderTransportService.getVariasLotacoesHeaderTransport(atendimentoProfissionalJPA);

			transport.setFichaAtendimentoOdontologico(
					atendOdonto.getAtendimentoOdontologico(atendimentoProfissionalJPA, cidadaoJPA, isEscutaInicialOdonto, variasLotacoesHeaderTransport));

			// In this branch PRESCRICAO_MEDICAMENTO is added unconditionally, whether or not a
			// prescription exists.
			tipoRegistroRndsSet.add(TipoRegistroRndsEnum.PRESCRICAO_MEDICAMENTO);

			if (isVacinaRegistrada) {
				final UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = lotacaoHeaderTransportService.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
				transport.setFichaVacinacao(
						atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA, cidadaoJPA, unicaLotacaoHeaderTransport));
				tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
			}
		}

		// Runs after routing so the set holds every kind added by the chosen branch; the
		// food-consumption form below adds no kind.
		this.rndsTransportService.updateRegistroEnvioRnds(atendimentoProfissionalJPA.getUuid(), tipoRegistroRndsSet);

		// Boolean.TRUE.equals treats a null result as false instead of unboxing it.
		if(Boolean.TRUE.equals(isConsumoAlimentarRegistrado)) {
			transport.setFichaConsumoAlimentar(atendConsumoAlimentar.getFichaConsumoAlimentar(atendimentoProfissionalJPA, atendimentoJPA, cidadaoJPA));
		}
		return transport;
	}

	/**
	 * Fills the forms for the general case. Depending on the flags, it adds an individual
	 * attendance form, procedures, vaccination and the Zika complement, and adds the matching RNDS
	 * kinds to the caller's set.
	 */
	private void gerarFichasAtendimentoIndividual(final AtendimentoProfissional atendimentoProfissionalJPA, final Prontuario prontuarioJPA,
			final Cidadao cidadaoJPA, final V723EsusPecAtendimentoTransport transport, final Set<TipoRegistroRndsEnum> tipoRegistroRndsSet, final boolean isEscutaInicial, final boolean isCboEnsinoSuperior,
			final boolean isObservacao, final boolean isVacinaRegistrada, final boolean isMicrocefalia) {

		// Worked cases: a regular attendance gives true; an initial listening by a
		// higher-education occupation gives true; an initial listening by another occupation gives
		// false; an observation gives false.
		final boolean shouldSetFichaAtendimentoIndividual = (!isEscutaInicial && !isObservacao)
				|| (isEscutaInicial && isCboEnsinoSuperior);

		if (shouldSetFichaAtendimentoIndividual) {
			final VariasLotacoesHeaderTransport variasLotacoesHeaderTransport = lotacaoHeaderTransportService.getVariasLotacoesHeaderTransport(atendimentoProfissionalJPA);
			// Pregnancy is read from the chart's problem list as of this attendance, not from the
			// attendance alone.
			final boolean temGravidez = this.getTemGravidez(prontuarioJPA.getId(), atendimentoProfissionalJPA.getId());
			transport.setFichaAtendimentoIndividual(atendIndividual.getAtendimentoIndividual(atendimentoProfissionalJPA, cidadaoJPA,
					temGravidez, variasLotacoesHeaderTransport));

			tipoRegistroRndsSet.add(TipoRegistroRndsEnum.ATENDIMENTO_INDIVIDUAL);
			tipoRegistroRndsSet.add(TipoRegistroRndsEnum.PRESCRICAO_MEDICAMENTO);
		}

		// Procedure codes recorded in the attendance; an empty list means no procedures form
		// unless this is an initial listening.
		final List<String> cdsProcedimentos = atendProced.getProcedimentosCdsProcedimentos(atendimentoProfissionalJPA);

		// Example: an initial listening with no codes still gets a procedures form. The last
		// argument is true only when no individual form was built.
		if (isEscutaInicial || !cdsProcedimentos.isEmpty()) {
			final UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = lotacaoHeaderTransportService.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
			transport.setFichaProcedimentos(atendProced.getProcedimentos(atendimentoProfissionalJPA, cidadaoJPA, cdsProcedimentos,
					unicaLotacaoHeaderTransport, !shouldSetFichaAtendimentoIndividual));
		}

		if (isVacinaRegistrada) {
			final UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = lotacaoHeaderTransportService.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
			transport.setFichaVacinacao(
					atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA, cidadaoJPA, unicaLotacaoHeaderTransport));
			tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
		}

		// Needs both a specific exam and the microcephaly CID, as computed in getTransport.
		if (isMicrocefalia) {
			final UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = lotacaoHeaderTransportService.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
			transport.setFichaComplementarZikaMicrocefalia(zikaMicrocefalia.getFichaComplementarZikaMicrocefalia(atendimentoProfissionalJPA,
					cidadaoJPA, unicaLotacaoHeaderTransport));
		}
	}

	/**
	 * Throws a checked Exception naming the attendance uuid when no citizen was loaded.
	 */
	private void checkCidadaoFichaAd(final AtendimentoProfissional atendimentoProfissionalJPA, final Cidadao cidadao) throws Exception {
		if (cidadao == null)
			throw new Exception("cidadao nulo - atendimento uuid: " + atendimentoProfissionalJPA.getUuid());
	}

	/**
	 * Pregnancy check. The subquery takes the highest problem-evolution id among W78 problems in
	 * this chart whose evolution was recorded in an attendance with an id not greater than
	 * idAtendProf. The outer query then requires that evolution to be ACTIVE.
	 */
	private boolean getTemGravidez(final Long idprontuarioJPA, final Long idAtendProf) {
		final QProblemaEvolucao problemaEvol = problemaEvolucao;

		final QProblema subProblema = new QProblema("subProblema");
		final QProblemaEvolucao subProblemaEvol = new QProblemaEvolucao("subProblemaEvol");
		final QCiap ciap = QCiap.ciap;
		// The id comparison orders attendances by id, so later evolutions of the same problem are
		// ignored when an earlier attendance is exported.
		final BooleanExpression where = subProblema.prontuario().id.eq(idprontuarioJPA)
				.and(subProblema.coUnicoProblema.eq(subProblemaEvol.coUnicoProblema)).and(ciap.codigoCiap.eq(TipoPreNatal.CIAP_W78))
				.and(subProblemaEvol.atendimentoProfissional().id.loe(idAtendProf));

		final JPAQuery<Long> maxIdProblemaEvolucao = dao.queryFactory().select(subProblemaEvol.id.max())
				.from(subProblema, subProblemaEvol).join(subProblema.ciap(), ciap).where(where);

		// If no W78 evolution matches, the subquery yields null, equality matches no row and the
		// result is false. Only the single latest evolution across all W78 problems decides.
		final JPAQuery<?> query = dao.queryFactory().from(problemaEvol).where(
				problemaEvol.id.eq(maxIdProblemaEvolucao).and(problemaEvol.situacao.eq(SituacaoProblemaEnum.ATIVO)));

		return QueryDslUtils.wrap(query).exists();
	}

	/**
	 * Builds the transport with a single-allocation header plus the attendance and
	 * professional-attendance uuids. Citizen fields stay unset when the citizen is null.
	 */
	private V723EsusPecAtendimentoTransport getESUSPECAtendimentoTransport(final AtendimentoProfissional atendimentoProfissionalJPA, final Cidadao cidadao) {
		final V723EsusPecAtendimentoTransport transport = new V723EsusPecAtendimentoTransport();

		final UnicaLotacaoHeaderTransport lotacaoHeaderTransport = lotacaoHeaderTransportService.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
		transport.setHeader(lotacaoHeaderTransport);

		if (cidadao != null) {
			transport.setCnsCidadao(cidadao.getCns());
			transport.setCpfCidadao(cidadao.getCpf());
			// Birth date is normalized to midday before export.
			transport.setDtNascimentoCidadao(getMiddayDate(cidadao.getDataNascimento()));
			transport.setNomeCidadao(cidadao.getNome());
			// Sex sent is derived from both the recorded sex and the gender identity.
			transport.setSexoCidadao(SexoByIdentidadeGeneroHelper.getSexoId(cidadao.getSexo(), cidadao.getIdentidadeGeneroDbEnum()));
			// The IBGE birthplace code is set only when a birth locality exists.
			if (cidadao.getLocalidadeNascimento() != null)
				transport.setIbgeNascimento(cidadao.getLocalidadeNascimento().getIbge());
			transport.setNomeMaeCidadao(cidadao.getNomeMae());
		}

		transport.setUuidAtendimento(atendimentoProfissionalJPA.getAtendimento().getUuid());
		transport.setUuidAtendimentoProfissional(atendimentoProfissionalJPA.getUuid());
		// The type id is copied only when a type is present, though getTransport reads the type id
		// without this check.
		if (atendimentoProfissionalJPA.getTipoAtendimentoProfissional() != null) {
			transport.setTipoAtendProfId(atendimentoProfissionalJPA.getTipoAtendimentoProfissional().getId());
		}
		return transport;
	}

	/**
	 * Returns null instead of throwing, so callers must handle a missing citizen.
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
	 * True when at least one vaccination row references this professional attendance.
	 */
	private boolean checkVacinaRegistrada(final Long atendimentoId) {
		final QVacinacao qVacinacao = QVacinacao.vacinacao;
		return QueryDslUtils
				.wrap(dao.queryFactory().select(qVacinacao.id).from(qVacinacao).where(qVacinacao.atendProf().id.eq(atendimentoId)))
				.exists();
	}
	
	/**
	 * True when this professional attendance has a food-consumption marker linked; the result
	 * drives whether getTransport attaches the food-consumption form.
	 */
	private Boolean checkFichaConsumoAlimentarRegistrado(final Long atendProfId) {
		return QueryDslUtils
				.wrap(dao.queryFactory().select(QAtendimentoProfissional.atendimentoProfissional.id)
				.from(QAtendimentoProfissional.atendimentoProfissional)
				.where(QAtendimentoProfissional.atendimentoProfissional.id.eq(atendProfId))
				.where(QAtendimentoProfissional.atendimentoProfissional.marcadorConsumoAlimentar().id.isNotNull()))
				.exists();
	}

}
