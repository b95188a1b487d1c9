/*
 * Builds the export record for one professional-care id: getTransport gathers patient data and the
 * sheets that fit the kind of care, and getThrift converts that transport to a Thrift struct,
 * validates it and serializes it to bytes. getTransport loads the professional care, its parent
 * care, the chart and the citizen, and runs existence queries. It then takes exactly one branch
 * keyed on the care type id: dental, home care, eligibility assessment, procedure or observation,
 * historical vaccination, or the individual-care default in gerarFichasAtendimentoIndividual. Each
 * branch fills sheets through the injected builders and adds RNDS record types to a set, which is
 * handed to RndsTransportService before the optional food-consumption sheet is attached.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v631;

import static br.gov.bradebex.esus.model.res.exame.q4.QExameRequisitado.exameRequisitado;
import static br.gov.bradebex.esus.model.res.q4.QAtendimentoProfissional.atendimentoProfissional;
import static br.gov.bradebex.esus.model.res.q4.QEvolucaoAvaliacaoCiapCid.evolucaoAvaliacaoCiapCid;
import static br.gov.bradebex.esus.model.res.q4.QProblemaEvolucao.problemaEvolucao;
import static br.ufsc.bridge.pec.model.vacinacao.q4.QVacinacao.vacinacao;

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
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v701.V701EsusPecFichaAtendimentoOdonto;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.common.LotacaoHeaderTransportServiceImpl;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.common.RndsTransportService;
import br.gov.bradebex.esus.cds.transport.dto.common.UnicaLotacaoHeaderTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.VariasLotacoesHeaderTransport;
import br.gov.bradebex.esus.cds.transport.generated.thrift.pec.EsusPecAtendimentoThrift;
import br.gov.bradebex.esus.cds.v638.common.api.generated.converter.V638EsusPecAtendimentoTransport2Thrift;
import br.gov.bradebex.esus.cds.v638.dto.pec.V638EsusPecAtendimentoTransport;
import br.gov.bradebex.esus.enums.TipoAtendimentoProfissionalEnum;
import br.gov.bradebex.esus.helper.SexoByIdentidadeGeneroHelper;
import br.gov.bradebex.esus.model.res.Atendimento;
import br.gov.bradebex.esus.model.res.AtendimentoProfissional;
import br.gov.bradebex.esus.model.res.Prontuario;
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

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Spring bean whose constructor Lombok generates from the final fields only, so the two non-final
 * sheet builders are not injected and are created in init instead.
 */
@Component
@RequiredArgsConstructor
public class V631EsusPecAtendimentoEntity2ThriftConvertibleImpl {

	private static final Logger log = LoggerFactory.getLogger(V631EsusPecAtendimentoEntity2ThriftConvertibleImpl.class);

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
	 * Not final, so left out of the generated constructor; both are built from the injected dao in
	 * init.
	 */
	private V550EsusPecFichaAvaliacaoElegibilidade avaliacaoElegibilidade;
	private V550EsusPecFichaComplementarZikaMicrocefalia zikaMicrocefalia;

	/**
	 * The four CBO codes that, like CBOs the CBO service reports as medical-dental, make an
	 * initial listening count as a dental one.
	 */
	private final Set<String> CBOS_TECNICOS_ODONTO = Sets.newHashSet("322405", "322415", "322425", "322430");

	/**
	 * Care type ids routed to the procedures branch; OBSERVACAO is listed here, so an observation
	 * is handled there rather than by the individual-care default.
	 */
	private final List<Long> TIPO_ATEND_PROF_CARACTERIZA_ATENDIMENTO_PROCEDIMENTOS =
			Arrays.asList(TipoAtendimentoProfissionalEnum.ATENDIMENTO_PROCEDIMENTO.getId(),
					TipoAtendimentoProfissionalEnum.OBSERVACAO.getId());

	/**
	 * Runs after injection, so dao is already set when the two builders receive it; getTransport
	 * depends on both being present.
	 */
	@PostConstruct
	protected void init() {
		avaliacaoElegibilidade = new V550EsusPecFichaAvaliacaoElegibilidade(dao);
		zikaMicrocefalia = new V550EsusPecFichaComplementarZikaMicrocefalia(dao);
	}

	/**
	 * Builds the transport first, then runs the Thrift validate step so an incomplete struct fails
	 * before any bytes are produced.
	 */
	public byte[] getThrift(Long idDado) throws Exception {

		V638EsusPecAtendimentoTransport transport = getTransport(idDado);

		EsusPecAtendimentoThrift thrift = new V638EsusPecAtendimentoTransport2Thrift().convert(transport);
		thrift.validate();

		return ThriftSerialize.serializeBinaryProtocol(thrift);

	}

	public V638EsusPecAtendimentoTransport getTransport(Long idDado) throws Exception {

		// Each lookup uses an id read from the previous result, so the care, its parent care and
		// the chart are loaded in this fixed order.
		AtendimentoProfissional atendimentoProfissionalJPA = dao
				.find(AtendimentoProfissional.class, idDado);
		Atendimento atendimentoJPA = dao.find(Atendimento.class,
				atendimentoProfissionalJPA.getAtendimento().getId());
		Prontuario prontuarioJPA = dao.find(Prontuario.class, atendimentoJPA.getProntuario().getId());

		// May be null: getCidadao logs the miss and returns null, and later code either skips the
		// citizen fields or rejects the record in the home-care branches.
		Cidadao cidadaoJPA = getCidadao(prontuarioJPA.getCidadaoId());

		// Matches requested exams whose result belongs to this professional care and that carry a
		// specific exam detail; only existence is checked.
		final JPAQuery<?> exameRequisitadoQuery = dao.queryFactory()
				.from(exameRequisitado)
                .where(exameRequisitado.atendimentoProfissionalResultado().id.eq(idDado)
						.and(exameRequisitado.procedimentoExameDetalheEspecifico().isNotNull()));

		final boolean temExameEspecifico = QueryDslUtils.wrap(exameRequisitadoQuery).exists();

		// Matches evaluation entries of this care coded with the microcephaly CID10; combined with
		// the exam check below, both must hold for the supplementary sheet.
		JPAQuery<?> queryMicrocefalia = dao.queryFactory()
				.from(evolucaoAvaliacaoCiapCid)
                .where(evolucaoAvaliacaoCiapCid.atendimentoProfissional().id.eq(idDado)
						.and(evolucaoAvaliacaoCiapCid.cid10().id
								.eq(PuericulturaGestacaoCiapCidEnum.CID10_MICROCEFALIA)));

		final boolean temCidMicrocefalia = QueryDslUtils.wrap(queryMicrocefalia).exists();

		// The base transport with header and citizen data is built before branching, so each
		// branch only adds sheets to it.
		V638EsusPecAtendimentoTransport transport = getESUSPECAtendimentoTransport(atendimentoProfissionalJPA, cidadaoJPA);

		// The care type id selects the branch below; comparisons use equals because the ids are
		// Long objects.
		Long tipoAtendProfId = atendimentoProfissionalJPA.getTipoAtendimentoProfissional().getId();

		Boolean isObservacao = tipoAtendProfId
				.equals(TipoAtendimentoProfissionalEnum.OBSERVACAO.getId());
		Boolean isEscutaInicial = tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.ESCUTA_INICIAL.getId());
		Boolean isVacinaRegistrada = checkVacinaRegistrada(atendimentoProfissionalJPA.getId());
		Boolean isConsumoAlimentarRegistrado = checkFichaConsumoAlimentarRegistrado(atendimentoProfissionalJPA.getId());

		Lotacao lotacao = atendimentoProfissionalJPA.getLotacao();
		String cbo2002 = lotacao.getCbo().getCbo2002();

		Boolean isMedicoOdonto = cboService.verificarCboMedicoOdontologico(cbo2002);
		Boolean isCboEnsinoSuperior = cboService.verificarCboEnsinoSuperior(cbo2002);

		// Example: CBO "322405" on an ESCUTA_INICIAL record gives true and sends the record to the
		// dental branch; the same CBO on any other type gives false.
		Boolean isEscutaInicialOdonto = (isMedicoOdonto || CBOS_TECNICOS_ODONTO.contains(cbo2002)) && isEscutaInicial;

		Boolean isMicrocefalia = temExameEspecifico && temCidMicrocefalia;

		// Collects the RNDS record types produced by the chosen branch; as a set it keeps VACINA
		// once even if added twice, and it may stay empty.
		Set<TipoRegistroRndsEnum> tipoRegistroRndsSet = new HashSet<>();

		// The dental test comes first, so a dental initial listening never reaches the
		// individual-care default even though its type is ESCUTA_INICIAL.
		if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.ATENDIMENTO_ODONTOLOGICO.getId()) || isEscutaInicialOdonto) {

		    VariasLotacoesHeaderTransport variasLotacoesHeaderTransport = lotacaoHeaderTransportService
                    .getVariasLotacoesHeaderTransport(atendimentoProfissionalJPA);
		    transport.setFichaAtendimentoOdontologico(atendOdonto.getAtendimentoOdontologico(atendimentoProfissionalJPA, cidadaoJPA, isEscutaInicialOdonto, variasLotacoesHeaderTransport));

		    // The dental branch always adds PRESCRICAO_MEDICAMENTO, and adds VACINA only when a
		    // vaccination row exists.
		    tipoRegistroRndsSet.add(TipoRegistroRndsEnum.PRESCRICAO_MEDICAMENTO);

			if (isVacinaRegistrada) {
				UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = lotacaoHeaderTransportService
                        .getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
				transport.setFichaVacinacao(atendVacinacao
						.getAtendimentoVacinacao(atendimentoProfissionalJPA, cidadaoJPA, unicaLotacaoHeaderTransport));
				tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
			}

		} else if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.ATENDIMENTO_DOMICILIAR.getId())) {

			// Throws before any header is loaded when the citizen could not be found.
			checkCidadaoFichaAd(atendimentoProfissionalJPA, cidadaoJPA);

			VariasLotacoesHeaderTransport variasLotacoesHeaderTransport = lotacaoHeaderTransportService
                    .getVariasLotacoesHeaderTransport(atendimentoProfissionalJPA);

			transport.setFichaAtendimentoDomiciliar(atendDomiciliar.getAtendimentoDomiciliar(atendimentoProfissionalJPA, cidadaoJPA, variasLotacoesHeaderTransport));
			// Both the home-care and eligibility branches take the AdAndroid data from the
			// home-care builder.
			transport.setAdAndroid(atendDomiciliar.getAdInfoAndroid(atendimentoProfissionalJPA));

		} else if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.AVALIACAO_ELEGIBILIDADE.getId())) {

			checkCidadaoFichaAd(atendimentoProfissionalJPA, cidadaoJPA);

			VariasLotacoesHeaderTransport variasLotacoesHeaderTransport = lotacaoHeaderTransportService
                    .getVariasLotacoesHeaderTransport(atendimentoProfissionalJPA);

			transport.setFichaAvaliacaoElegibilidade(avaliacaoElegibilidade.getFichaAvaliacao(atendimentoProfissionalJPA, cidadaoJPA, variasLotacoesHeaderTransport));
			transport.setAdAndroid(atendDomiciliar.getAdInfoAndroid(atendimentoProfissionalJPA));

		} else if (TIPO_ATEND_PROF_CARACTERIZA_ATENDIMENTO_PROCEDIMENTOS.contains(tipoAtendProfId)) {

			UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = lotacaoHeaderTransportService
					.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
			// Passes true as the last argument, the value the individual path passes only when it
			// builds no individual sheet.
			transport.setFichaProcedimentos(atendProced.getProcedimentos(atendimentoProfissionalJPA, cidadaoJPA,
					unicaLotacaoHeaderTransport, true));

			// Apart from VACINA, this branch adds no RNDS type.
			if (isVacinaRegistrada) {
				transport.setFichaVacinacao(atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA, cidadaoJPA, unicaLotacaoHeaderTransport));
				tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
			}


		} else if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.VACINACAO.getId()) && atendimentoProfissionalJPA.getStRegistroHistorico()) {

			if (isVacinaRegistrada) {
				UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = lotacaoHeaderTransportService
						.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
				transport.setFichaVacinacao(atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA, cidadaoJPA, unicaLotacaoHeaderTransport));
				tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
			}

		} else {

			// Every type not matched above ends here, including initial listenings by non-dental
			// CBOs.
			gerarFichasAtendimentoIndividual(atendimentoProfissionalJPA, prontuarioJPA, cidadaoJPA, transport,
					tipoRegistroRndsSet, isEscutaInicial, isCboEnsinoSuperior, isObservacao, isVacinaRegistrada,
					isMicrocefalia);

		}

		// Receives whatever set the branch built, possibly empty; the food-consumption sheet below
		// adds no RNDS type.
		rndsTransportService.updateRegistroEnvioRnds(atendimentoProfissionalJPA.getUuid(), tipoRegistroRndsSet);

		// consumoAlimentar
		if (Boolean.TRUE.equals(isConsumoAlimentarRegistrado)) {
			// Boolean.TRUE.equals treats a null result as false, and this sheet can be added after
			// any branch.
			transport.setFichaConsumoAlimentar(atendConsumoAlimentar.getFichaConsumoAlimentar(atendimentoProfissionalJPA, atendimentoJPA, cidadaoJPA));
		}

		return transport;

	}

	/**
	 * Decides which sheets a default care gets. Examples: an ordinary care gives the individual
	 * sheet plus procedures if any procedure codes exist; an initial listening by a
	 * higher-education CBO gives the individual sheet and always procedures; any other initial
	 * listening gives only procedures. Vaccination and microcephaly sheets are added independently
	 * of these choices.
	 */
	private void gerarFichasAtendimentoIndividual(AtendimentoProfissional atendimentoProfissionalJPA,
			Prontuario prontuarioJPA, Cidadao cidadaoJPA, V638EsusPecAtendimentoTransport transport,
			Set<TipoRegistroRndsEnum> tipoRegistroRndsSet, boolean isEscutaInicial, boolean isCboEnsinoSuperior,
			boolean isObservacao, boolean isVacinaRegistrada, boolean isMicrocefalia) {

		// Gera a ficha de Atendimento Individual quando não é escuta inicial nem observação,
		// ou quando é escuta inicial feita por CBO de ensino superior

		boolean shouldSetFichaAtendimentoIndividual =
				(! isEscutaInicial && ! isObservacao ) ||
				(isEscutaInicial && isCboEnsinoSuperior);

		// Only this path adds ATENDIMENTO_INDIVIDUAL, together with PRESCRICAO_MEDICAMENTO.
		if(shouldSetFichaAtendimentoIndividual) {

			VariasLotacoesHeaderTransport variasLotacoesHeaderTransport = lotacaoHeaderTransportService
					.getVariasLotacoesHeaderTransport(atendimentoProfissionalJPA);

			// The pregnancy flag is queried only when the individual sheet is actually built.
			boolean temGravidez = getTemGravidez(prontuarioJPA.getId(), atendimentoProfissionalJPA.getId());
			transport.setFichaAtendimentoIndividual(atendIndividual.getAtendimentoIndividual(atendimentoProfissionalJPA,
					cidadaoJPA, temGravidez, variasLotacoesHeaderTransport));
			tipoRegistroRndsSet.add(TipoRegistroRndsEnum.ATENDIMENTO_INDIVIDUAL);
			tipoRegistroRndsSet.add(TipoRegistroRndsEnum.PRESCRICAO_MEDICAMENTO);

		}

		// Fetched in every case because a non-empty list alone is enough to attach the procedures
		// sheet.
		List<String> cdsProcedimentos = atendProced.getProcedimentosCdsProcedimentos(atendimentoProfissionalJPA);

		// isEscutaInicial => ficha procedimentos sempre vai ser anexada

		if (isEscutaInicial || ! cdsProcedimentos.isEmpty()) {

			UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = lotacaoHeaderTransportService
					.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);

			// The last argument is true exactly when no individual sheet was set above.
			transport.setFichaProcedimentos(
					atendProced.getProcedimentos(atendimentoProfissionalJPA, cidadaoJPA, cdsProcedimentos, unicaLotacaoHeaderTransport, !shouldSetFichaAtendimentoIndividual));
		}

		if (isVacinaRegistrada) {
			// Each optional sheet loads its own single-lotacao header instead of sharing one.
			UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = lotacaoHeaderTransportService
					.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
			transport.setFichaVacinacao(
					atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA, cidadaoJPA, unicaLotacaoHeaderTransport));
			tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
		}

		if (isMicrocefalia) {
			UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = lotacaoHeaderTransportService
					.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
			transport.setFichaComplementarZikaMicrocefalia(
					zikaMicrocefalia.getFichaComplementarZikaMicrocefalia(atendimentoProfissionalJPA, cidadaoJPA, unicaLotacaoHeaderTransport));
		}

	}

	/**
	 * Checks only for a null citizen; the message carries the care uuid so the failing record can
	 * be identified.
	 */
	private void checkCidadaoFichaAd(AtendimentoProfissional atendimentoProfissionalJPA, Cidadao cidadao) throws Exception {
		if (cidadao == null) {
			throw new Exception("cidadao nulo - atendimento uuid: " + atendimentoProfissionalJPA.getUuid());
		}
	}

	/**
	 * The subquery takes the highest evolution id among W78 problems of this chart whose
	 * professional-care id is at most the current one; the outer query checks that this evolution
	 * is ATIVO. Example: evolution 10 (ATIVO, care 5) and evolution 14 (not active, care 9): for
	 * care 7 the max is 10, so true; for care 9 it is 14, so false. With no such evolution the max
	 * is null, nothing matches, and the result is false.
	 */
	private boolean getTemGravidez(Long idprontuarioJPA, Long idAtendProf) {

		// Verifica se a evolução mais recente do problema W78 do prontuário,
		// até este atendimento profissional, está com situação ATIVO

		final QProblemaEvolucao problemaEvol = problemaEvolucao;
		final QProblema subProblema = new QProblema("subProblema");
		final QProblemaEvolucao subProblemaEvol = new QProblemaEvolucao("subProblemaEvol");
		final QCiap ciap = QCiap.ciap;

		// Problem and evolution are listed as two from-sources and linked by coUnicoProblema,
		// because this condition, not a mapped relation, ties them.
		final BooleanExpression where = subProblema.prontuario().id.eq(idprontuarioJPA)
				.and(subProblema.coUnicoProblema.eq(subProblemaEvol.coUnicoProblema))
				.and(ciap.codigoCiap.eq(TipoPreNatal.CIAP_W78))
				.and(subProblemaEvol.atendimentoProfissional().id.loe(idAtendProf));

		final JPAQuery<Long> maxIdProblemaEvolucao = dao.queryFactory().select(subProblemaEvol.id.max())
				.from(subProblema, subProblemaEvol).join(subProblema.ciap(), ciap)
                .where(where);

		final JPAQuery<?> query = dao.queryFactory().from(problemaEvol)
                .where(problemaEvol.id.eq(maxIdProblemaEvolucao)
				.and(problemaEvol.situacao.eq(SituacaoProblemaEnum.ATIVO)));

		return QueryDslUtils.wrap(query).exists();
	}

	private V638EsusPecAtendimentoTransport getESUSPECAtendimentoTransport(
			AtendimentoProfissional atendimentoProfissionalJPA, Cidadao cidadao) {

		// Fills the header and the care uuids in every case; citizen fields are filled only when a
		// citizen was found.
		V638EsusPecAtendimentoTransport transport = new V638EsusPecAtendimentoTransport();

		UnicaLotacaoHeaderTransport lotacaoHeaderTransport = lotacaoHeaderTransportService
				.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
		transport.setHeader(lotacaoHeaderTransport);

		if(cidadao != null) {
			transport.setCnsCidadao(cidadao.getCns());
			transport.setCpfCidadao(cidadao.getCpf());
			// The birth date is normalized through EsusDataUtil.getMiddayDate before being stored.
			transport.setDtNascimentoCidadao(EsusDataUtil.getMiddayDate(cidadao.getDataNascimento()));
			transport.setNomeCidadao(cidadao.getNome());
			transport.setSexoCidadao(
					SexoByIdentidadeGeneroHelper.getSexoId(cidadao.getSexo(), cidadao.getIdentidadeGeneroDbEnum()));
			if(cidadao.getLocalidadeNascimento() != null) {
				// The birth locality is optional; without it the IBGE field stays unset.
				transport.setIbgeNascimento(cidadao.getLocalidadeNascimento().getIbge());
			}
			transport.setNomeMaeCidadao(cidadao.getNomeMae());
		}

		transport.setUuidAtendimento(atendimentoProfissionalJPA.getAtendimento().getUuid());
		transport.setUuidAtendimentoProfissional(atendimentoProfissionalJPA.getUuid());

		// Tipo de atendimento profissional
		if (atendimentoProfissionalJPA.getTipoAtendimentoProfissional() != null) {
			transport.setTipoAtendProfId(atendimentoProfissionalJPA.getTipoAtendimentoProfissional().getId());
		}

		return transport;
	}

	/**
	 * Returns null after logging instead of throwing when the service finds no citizen; callers
	 * must handle the null.
	 */
	private Cidadao getCidadao(Long id) throws T10Exception {
		final Cidadao cidadao = cidadaoService.getCidadaoById(id);
		if (cidadao == null) {
			log.error("Erro ao carregar o cidadao com id [" + id + "]");
			return null;
		}
		return cidadao;
	}

	/**
	 * True if at least one vaccination row is linked to this professional-care id.
	 */
	private boolean checkVacinaRegistrada(Long atendimentoId) {
		final QVacinacao qVacinacao = vacinacao;
		return QueryDslUtils.wrap(dao.queryFactory().select(qVacinacao.id)
				.from(qVacinacao).where(qVacinacao.atendProf().id.eq(atendimentoId))).exists();
	}

	/**
	 * True when this care's food-consumption marker relation is set; the two where calls are
	 * combined with AND.
	 */
	private Boolean checkFichaConsumoAlimentarRegistrado(Long atendProfId) {

		return QueryDslUtils.wrap(dao.queryFactory()
				.select(atendimentoProfissional.id)
				.from(atendimentoProfissional)
                .where(atendimentoProfissional.id.eq(atendProfId))
                .where(atendimentoProfissional.marcadorConsumoAlimentar().id.isNotNull())
		).exists();
	}

}
