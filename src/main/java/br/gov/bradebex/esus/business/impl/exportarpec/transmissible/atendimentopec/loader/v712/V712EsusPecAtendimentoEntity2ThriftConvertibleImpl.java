/*
 * Builds the export record for one professional attendance, picked by id. It loads the attendance,
 * its parent attendance, the patient record and the citizen. It then runs several existence
 * queries and reads the professional's CBO 2002 code, and uses these to choose which forms go on a
 * V721 transport object. getThrift converts that transport to a Thrift object, validates it and
 * serializes it with the binary protocol. Along the way getTransport reports the set of RNDS
 * record types it produced to RndsTransportService. The two V550 form builders are created in
 * init, after injection, and are shared by every call.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v712;

import static br.gov.braretro.common.utils.date.EsusDataUtil.getMiddayDate;
import static br.gov.bradebex.esus.atendimento.prenatal.TipoPreNatal.CIAP_W78;
import static br.gov.bradebex.esus.atendimento.puericultura.PuericulturaGestacaoCiapCidEnum.CID10_MICROCEFALIA;
import static br.gov.bradebex.esus.helper.SexoByIdentidadeGeneroHelper.getSexoId;
import static br.gov.bradebex.esus.model.res.exame.q4.QExameRequisitado.exameRequisitado;
import static br.gov.bradebex.esus.model.res.q4.QAtendimentoProfissional.atendimentoProfissional;
import static br.gov.bradebex.esus.model.res.q4.QEvolucaoAvaliacaoCiapCid.evolucaoAvaliacaoCiapCid;
import static br.ufsc.bridge.pec.model.querydsl.QueryDslUtils.wrap;
import static java.lang.Boolean.TRUE;

import br.gov.braretro.common.utils.ThriftSerialize;
import br.gov.bradebex.esus.CidadaoService;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v300.V300EsusPecFichaVacinacao;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v500.V500EsusPecFichaConsumoAlimentar;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v550.V550EsusPecFichaAvaliacaoElegibilidade;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v550.V550EsusPecFichaComplementarZikaMicrocefalia;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v620.V620EsusPecFichaAtendimentoDomiciliar;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v631.V631EsusPecFichaProcedimento;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v710.V710EsusPecFichaAtendimentoOdonto;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.common.LotacaoHeaderTransportServiceImpl;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.common.RndsTransportService;
import br.gov.bradebex.esus.cds.transport.dto.common.UnicaLotacaoHeaderTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.VariasLotacoesHeaderTransport;
import br.gov.bradebex.esus.cds.transport.generated.thrift.pec.EsusPecAtendimentoThrift;
import br.gov.bradebex.esus.cds.v721.common.api.generated.converter.V721EsusPecAtendimentoTransport2Thrift;
import br.gov.bradebex.esus.cds.v721.transport.dto.pec.V721EsusPecAtendimentoTransport;
import br.gov.bradebex.esus.enums.TipoAtendimentoProfissionalEnum;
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
 * Lombok generates a constructor that takes only the final fields, so Spring injects those, while
 * the two non-final form builders are left for init.
 */
@RequiredArgsConstructor
@Component
public class V712EsusPecAtendimentoEntity2ThriftConvertibleImpl {

	private static final Logger log = LoggerFactory.getLogger(V712EsusPecAtendimentoEntity2ThriftConvertibleImpl.class);

	/**
	 * Four CBO 2002 codes. Together with the codes that cboService flags as medical-dental, they
	 * send an ESCUTA_INICIAL attendance to the dental branch instead of the individual one.
	 */
	private final Set<String> CBOS_TECNICOS_ODONTO = Sets.newHashSet("322405", "322415", "322425", "322430");

	/**
	 * Attendance type ids that get only a procedures form, plus a vaccination form when one
	 * exists. Because OBSERVACAO is listed here, observation attendances never reach
	 * gerarFichasAtendimentoIndividual through getTransport.
	 */
	private final List<Long> TIPO_ATEND_PROF_CARACTERIZA_ATENDIMENTO_PROCEDIMENTOS = Arrays.asList(
		TipoAtendimentoProfissionalEnum.ATENDIMENTO_PROCEDIMENTO.getId(),
		TipoAtendimentoProfissionalEnum.OBSERVACAO.getId());

	private final DAO dao;
	private final LotacaoHeaderTransportServiceImpl lotacaoHeaderTransportService;
	private final CidadaoService cidadaoService;
	private final CboServiceImpl cboService;
	private final RndsTransportService rndsTransportService;
	private final V712EsusPecFichaAtendimentoIndividual atendIndividual;
	private final V710EsusPecFichaAtendimentoOdonto atendOdonto;
	private final V620EsusPecFichaAtendimentoDomiciliar atendDomiciliar;
	private final V631EsusPecFichaProcedimento atendProced;
	private final V300EsusPecFichaVacinacao atendVacinacao;
	private final V500EsusPecFichaConsumoAlimentar atendConsumoAlimentar;
	/**
	 * These two fields are not final, so they are not constructor arguments; they stay null until
	 * init has run.
	 */
	private V550EsusPecFichaAvaliacaoElegibilidade avaliacaoElegibilidade;
	private V550EsusPecFichaComplementarZikaMicrocefalia zikaMicrocefalia;

	@PostConstruct
	protected void init() {
		// Runs after injection, so dao is already set when it is handed to both builders.
		this.avaliacaoElegibilidade = new V550EsusPecFichaAvaliacaoElegibilidade(dao);
		this.zikaMicrocefalia = new V550EsusPecFichaComplementarZikaMicrocefalia(dao);
	}
	
	/**
	 * Builds the transport through getTransport, converts it with the V721 converter, and calls
	 * validate so that a Thrift object missing required fields throws before anything is
	 * serialized.
	 */
	public byte[] getThrift(Long idDado) throws Exception {
		final V721EsusPecAtendimentoTransport transport = getTransport(idDado);
		final EsusPecAtendimentoThrift thrift = new V721EsusPecAtendimentoTransport2Thrift().convert(transport);
		thrift.validate();
		return ThriftSerialize.serializeBinaryProtocol(thrift);
	}

	/**
	 * Follows the chain from the professional attendance to its attendance, then to the patient
	 * record, then to the citizen. The citizen can be null, because getCidadao only logs a missing
	 * one. In that case the header and ids are still filled, and only the domiciliary and
	 * eligibility branches reject it.
	 */
	public V721EsusPecAtendimentoTransport getTransport(Long idDado) throws Exception {		
		final AtendimentoProfissional atendimentoProfissionalJPA = dao.find(AtendimentoProfissional.class, idDado);
		final Atendimento atendimentoJPA = dao.find(Atendimento.class, atendimentoProfissionalJPA.getAtendimento().getId());
		final Prontuario prontuarioJPA = dao.find(Prontuario.class, atendimentoJPA.getProntuario().getId());
		final Cidadao cidadaoJPA = getCidadao(prontuarioJPA.getCidadaoId());
		
		// Looks for exams whose result was recorded in this attendance and that have a specific
		// exam detail; this is half of the microcephaly condition.
		final JPAQuery<?> exameRequisitadoQuery = dao.queryFactory()
				.from(exameRequisitado)
				.where(exameRequisitado.atendimentoProfissionalResultado().id.eq(idDado)
						.and(exameRequisitado.procedimentoExameDetalheEspecifico().isNotNull()));
		final boolean temExameEspecifico = wrap(exameRequisitadoQuery).exists();

		// The other half: this attendance has an evaluation carrying the microcephaly CID10.
		final JPAQuery<?> queryMicrocefalia = dao.queryFactory()
				.from(evolucaoAvaliacaoCiapCid)
				.where((evolucaoAvaliacaoCiapCid.atendimentoProfissional().id.eq(idDado)
						.and(evolucaoAvaliacaoCiapCid.cid10().id.eq(CID10_MICROCEFALIA))));
		final boolean temCidMicrocefalia = wrap(queryMicrocefalia).exists();
		
		final V721EsusPecAtendimentoTransport transport = this.getESUSPECAtendimentoTransport(atendimentoProfissionalJPA, cidadaoJPA);
		final Long tipoAtendProfId = atendimentoProfissionalJPA.getTipoAtendimentoProfissional().getId();
		final Boolean isObservacao = tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.OBSERVACAO.getId());
		final Boolean isEscutaInicial = tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.ESCUTA_INICIAL.getId());
		// Both checks run before the branch choice, because several branches use the vaccination
		// flag and the consumption form is added after every branch.
		final Boolean isVacinaRegistrada = this.checkVacinaRegistrada(atendimentoProfissionalJPA.getId());
		final Boolean isConsumoAlimentarRegistrado = this.checkFichaConsumoAlimentarRegistrado(atendimentoProfissionalJPA.getId());
		final Lotacao lotacao = atendimentoProfissionalJPA.getLotacao();
		final String cbo2002 = lotacao.getCbo().getCbo2002();
		final Boolean isMedicoOdonto = cboService.verificarCboMedicoOdontologico(cbo2002);
		final Boolean isCboEnsinoSuperior = cboService.verificarCboEnsinoSuperior(cbo2002);
		// Example: CBO "322405" with type ESCUTA_INICIAL gives true, so the dental branch below
		// runs even though the type is not ATENDIMENTO_ODONTOLOGICO. A higher-education CBO that
		// is not medical-dental gives false.
		final Boolean isEscutaInicialOdonto = (isMedicoOdonto || CBOS_TECNICOS_ODONTO.contains(cbo2002)) && isEscutaInicial;
		// The complementary microcephaly form needs both a specific exam result and the
		// microcephaly CID in the same attendance.
		final Boolean isMicrocefalia = temExameEspecifico && temCidMicrocefalia;
		// Collects the RNDS record types that the chosen branch produced; some branches add none.
		final Set<TipoRegistroRndsEnum> tipoRegistroRndsSet = new HashSet<>();
		
		// The dental check comes first, so an ESCUTA_INICIAL attendance with a dental CBO never
		// falls through to the individual forms. This branch always adds PRESCRICAO_MEDICAMENTO.
		if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.ATENDIMENTO_ODONTOLOGICO.getId()) || isEscutaInicialOdonto) {
			VariasLotacoesHeaderTransport variasLotacoesHeaderTransport = lotacaoHeaderTransportService.getVariasLotacoesHeaderTransport(atendimentoProfissionalJPA);
			transport.setFichaAtendimentoOdontologico(atendOdonto.getAtendimentoOdontologico(atendimentoProfissionalJPA, cidadaoJPA, isEscutaInicialOdonto, variasLotacoesHeaderTransport));
			tipoRegistroRndsSet.add(TipoRegistroRndsEnum.PRESCRICAO_MEDICAMENTO);
			if (isVacinaRegistrada) {
				final UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = lotacaoHeaderTransportService.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
				transport.setFichaVacinacao(atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA, cidadaoJPA, unicaLotacaoHeaderTransport));
				tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
			}

		} else if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.ATENDIMENTO_DOMICILIAR.getId())) {
			// Throws before any form is built when the citizen could not be loaded, so a
			// domiciliary form is never produced without a citizen.
			this.checkCidadaoFichaAd(atendimentoProfissionalJPA, cidadaoJPA);
			VariasLotacoesHeaderTransport variasLotacoesHeaderTransport = lotacaoHeaderTransportService.getVariasLotacoesHeaderTransport(atendimentoProfissionalJPA);
			transport.setFichaAtendimentoDomiciliar(atendDomiciliar.getAtendimentoDomiciliar(atendimentoProfissionalJPA, cidadaoJPA, variasLotacoesHeaderTransport));
			transport.setAdAndroid(atendDomiciliar.getAdInfoAndroid(atendimentoProfissionalJPA));

		} else if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.AVALIACAO_ELEGIBILIDADE.getId())) {
			// Eligibility evaluation has the same citizen requirement and reuses the domiciliary
			// builder for the Android info.
			this.checkCidadaoFichaAd(atendimentoProfissionalJPA, cidadaoJPA);
			VariasLotacoesHeaderTransport variasLotacoesHeaderTransport = lotacaoHeaderTransportService.getVariasLotacoesHeaderTransport(atendimentoProfissionalJPA);
			transport.setFichaAvaliacaoElegibilidade(avaliacaoElegibilidade.getFichaAvaliacao(atendimentoProfissionalJPA, cidadaoJPA, variasLotacoesHeaderTransport));
			transport.setAdAndroid(atendDomiciliar.getAdInfoAndroid(atendimentoProfissionalJPA));

		} else if (TIPO_ATEND_PROF_CARACTERIZA_ATENDIMENTO_PROCEDIMENTOS.contains(tipoAtendProfId)) {
			// Passes true as the last argument here, while gerarFichasAtendimentoIndividual passes
			// the negation of its individual-form decision.
			UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = lotacaoHeaderTransportService.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
			transport.setFichaProcedimentos(atendProced.getProcedimentos(atendimentoProfissionalJPA, cidadaoJPA,
					unicaLotacaoHeaderTransport, true));
			if (isVacinaRegistrada) {
				transport.setFichaVacinacao(atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA,
						cidadaoJPA, unicaLotacaoHeaderTransport));
				tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
			}
		} else if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.VACINACAO.getId())
				&& atendimentoProfissionalJPA.getStRegistroHistorico()) {
			if (isVacinaRegistrada) {
				final UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = lotacaoHeaderTransportService.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
				transport.setFichaVacinacao(atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA, cidadaoJPA, unicaLotacaoHeaderTransport));
				tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
			}
		} else {
			// Every type not matched above ends up here, including ESCUTA_INICIAL without a dental
			// CBO.
			this.gerarFichasAtendimentoIndividual(atendimentoProfissionalJPA, prontuarioJPA, cidadaoJPA, transport, tipoRegistroRndsSet, isEscutaInicial, isCboEnsinoSuperior, isObservacao, isVacinaRegistrada, isMicrocefalia);
		}
		
		// Runs after every branch, even when the set is empty, as with the domiciliary and
		// eligibility branches.
		rndsTransportService.updateRegistroEnvioRnds(atendimentoProfissionalJPA.getUuid(), tipoRegistroRndsSet);

		// TRUE.equals avoids unboxing. The consumption form is added on top of whatever the branch
		// produced, whatever the attendance type.
		if (TRUE.equals(isConsumoAlimentarRegistrado)) {
			transport.setFichaConsumoAlimentar(atendConsumoAlimentar.getFichaConsumoAlimentar(atendimentoProfissionalJPA, atendimentoJPA, cidadaoJPA));
		}
		
		return transport;		
	}

    /**
     * Adds up to four independent forms (individual, procedures, vaccination, microcephaly) to the
     * shared transport and records RNDS types into the caller's set.
     */
    private void gerarFichasAtendimentoIndividual(AtendimentoProfissional atendimentoProfissionalJPA,
                                                  Prontuario prontuarioJPA,
                                                  Cidadao cidadaoJPA,
                                                  V721EsusPecAtendimentoTransport transport,
                                                  Set<TipoRegistroRndsEnum> tipoRegistroRndsSet,
                                                  boolean isEscutaInicial,
                                                  boolean isCboEnsinoSuperior,
                                                  boolean isObservacao,
                                                  boolean isVacinaRegistrada,
                                                  boolean isMicrocefalia) {
        // Truth table: neither initial listening nor observation gives true. Initial listening
        // with a higher-education CBO gives true. Initial listening without one gives false, and
        // so does observation without initial listening.
        boolean shouldSetFichaAtendimentoIndividual = (!isEscutaInicial && !isObservacao) || (isEscutaInicial && isCboEnsinoSuperior);
        if (shouldSetFichaAtendimentoIndividual){
            VariasLotacoesHeaderTransport variasLotacoesHeaderTransport = lotacaoHeaderTransportService.getVariasLotacoesHeaderTransport(atendimentoProfissionalJPA);
            // The pregnancy flag is only computed when the individual form is built, because it is
            // used only by that form.
            boolean temGravidez = getTemGravidez(prontuarioJPA.getId(), atendimentoProfissionalJPA.getId());
            transport.setFichaAtendimentoIndividual(atendIndividual.getAtendimentoIndividual(atendimentoProfissionalJPA, cidadaoJPA, temGravidez, variasLotacoesHeaderTransport));
            tipoRegistroRndsSet.add(TipoRegistroRndsEnum.ATENDIMENTO_INDIVIDUAL);
            tipoRegistroRndsSet.add(TipoRegistroRndsEnum.PRESCRICAO_MEDICAMENTO);
        }

        // Procedure codes are always fetched, because a non-empty list alone is enough to add the
        // procedures form.
        List<String> cdsProcedimentos = atendProced.getProcedimentosCdsProcedimentos(atendimentoProfissionalJPA);
        // An initial-listening attendance always gets a procedures form, even with an empty code
        // list. Example: ESCUTA_INICIAL with a higher-education CBO gets both the individual form
        // and procedures form, with the last argument set to false.
        if (isEscutaInicial || !cdsProcedimentos.isEmpty()) {
            UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = lotacaoHeaderTransportService.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
            transport.setFichaProcedimentos(atendProced.getProcedimentos(atendimentoProfissionalJPA, cidadaoJPA,
                    cdsProcedimentos, unicaLotacaoHeaderTransport, !shouldSetFichaAtendimentoIndividual));
        }

        if (isVacinaRegistrada) {
            UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = lotacaoHeaderTransportService.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
            transport.setFichaVacinacao(atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA, cidadaoJPA, unicaLotacaoHeaderTransport));
            tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
        }

        // Independent of the individual form decision; the flag comes from the two queries in
        // getTransport.
        if (isMicrocefalia) {
            UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = lotacaoHeaderTransportService.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
            transport.setFichaComplementarZikaMicrocefalia(zikaMicrocefalia.getFichaComplementarZikaMicrocefalia(atendimentoProfissionalJPA, cidadaoJPA, unicaLotacaoHeaderTransport));
        }
    }
	
	/**
	 * Throws a plain Exception carrying the attendance uuid, which stops the whole getTransport
	 * call.
	 */
	private void checkCidadaoFichaAd(final AtendimentoProfissional atendimentoProfissionalJPA, final Cidadao cidadao) throws Exception {
		if (cidadao == null) {
			throw new Exception("cidadao nulo - atendimento uuid: "
					+ atendimentoProfissionalJPA.getUuid());
		}
	}

	/**
	 * The subquery takes the highest evolution id among evolutions of this record's CIAP W78
	 * problems that were made in attendances whose id is at most idAtendProf. It matches problems
	 * to evolutions through coUnicoProblema, not through a mapped join. The outer query is true
	 * only if that latest evolution is ATIVO. Example: evolutions 10 (ATIVO) and 15 (any other
	 * situation) give max 15, so the result is false.
	 */
	private boolean getTemGravidez(final Long idprontuarioJPA, final Long idAtendProf) {
		final QProblemaEvolucao problemaEvol = QProblemaEvolucao.problemaEvolucao;
		final QProblema subProblema = new QProblema("subProblema");
		final QProblemaEvolucao subProblemaEvol = new QProblemaEvolucao("subProblemaEvol");
		final QCiap ciap = QCiap.ciap;
		final BooleanExpression where = subProblema.prontuario().id.eq(idprontuarioJPA)
				.and(subProblema.coUnicoProblema.eq(subProblemaEvol.coUnicoProblema))
				.and(ciap.codigoCiap.eq(CIAP_W78))
				.and(subProblemaEvol.atendimentoProfissional().id.loe(idAtendProf));

		final JPAQuery<Long> maxIdProblemaEvolucao = dao.queryFactory()
				.select(subProblemaEvol.id.max())
				.from(subProblema, subProblemaEvol)
				.join(subProblema.ciap(), ciap)
				.where(where);

		// If no W78 evolution exists, the max is null, the equality matches no row, and the method
		// returns false.
		final JPAQuery<?> query = dao.queryFactory()
				.from(problemaEvol)
				.where(problemaEvol.id.eq(maxIdProblemaEvolucao)
						.and(problemaEvol.situacao.eq(SituacaoProblemaEnum.ATIVO)));
		return wrap(query).exists();
	}

	/**
	 * Builds the common part of the transport: a single-lotacao header, the citizen data when a
	 * citizen is present, and the uuids of the attendance and the professional attendance.
	 */
	private V721EsusPecAtendimentoTransport getESUSPECAtendimentoTransport(AtendimentoProfissional atendimentoProfissionalJPA, Cidadao cidadao) {
		final V721EsusPecAtendimentoTransport transport = new V721EsusPecAtendimentoTransport();

		final UnicaLotacaoHeaderTransport lotacaoHeaderTransport = lotacaoHeaderTransportService
				.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);

		transport.setHeader(lotacaoHeaderTransport);

		if (cidadao != null) {
			transport.setCnsCidadao(cidadao.getCns());
			transport.setCpfCidadao(cidadao.getCpf());
			// The birth date is normalized to midday through getMiddayDate.
			transport.setDtNascimentoCidadao(getMiddayDate(cidadao.getDataNascimento()));
			transport.setNomeCidadao(cidadao.getNome());
			// Sex is derived from both the registered sex and the gender identity, not from the
			// sex alone.
			transport.setSexoCidadao(getSexoId(cidadao.getSexo(), cidadao.getIdentidadeGeneroDbEnum()));

			// Birth locality is optional; without this check, a citizen with no birth locality
			// would throw a NullPointerException.
			if (cidadao.getLocalidadeNascimento() != null) {
				transport.setIbgeNascimento(cidadao.getLocalidadeNascimento().getIbge());
			}

			transport.setNomeMaeCidadao(cidadao.getNomeMae());
		}

		transport.setUuidAtendimento(atendimentoProfissionalJPA.getAtendimento().getUuid());
		transport.setUuidAtendimentoProfissional(atendimentoProfissionalJPA.getUuid());

		// The type id is copied only when a type is present.
		if (atendimentoProfissionalJPA.getTipoAtendimentoProfissional() != null) {
			transport.setTipoAtendProfId(atendimentoProfissionalJPA.getTipoAtendimentoProfissional().getId());
		}

		return transport;
	}
	
	/**
	 * Returns null instead of throwing when the service finds no citizen. The error is logged
	 * here, and the callers decide whether a null citizen is acceptable.
	 */
	private Cidadao getCidadao(Long id) throws T10Exception {
		
		final Cidadao cidadao = cidadaoService.getCidadaoById(id);
		
		if(cidadao == null) {
			log.error("Erro ao carregar o cidadao com id [" + id + "]");
			return null;
		}
		
		return cidadao;			
	}
	
	/**
	 * True when at least one vaccination row points at this professional attendance; several
	 * branches use it to decide whether to add the vaccination form.
	 */
	private boolean checkVacinaRegistrada(Long atendimentoId) {
		final QVacinacao qVacinacao = QVacinacao.vacinacao;

		JPAQuery<?> query = dao.queryFactory().select(qVacinacao.id)
				.from(qVacinacao)
				.where(qVacinacao.atendProf().id.eq(atendimentoId));

		return wrap(query).exists();
	}
	
	/**
	 * True when the professional attendance has a food consumption marker; the two where clauses
	 * are combined with AND.
	 */
	private Boolean checkFichaConsumoAlimentarRegistrado(Long atendProfId) {
        JPAQuery<?> atendProfQuery = dao.queryFactory()
                .select(atendimentoProfissional.id)
                .from(atendimentoProfissional)
                .where(atendimentoProfissional.id.eq(atendProfId))
                .where(atendimentoProfissional.marcadorConsumoAlimentar().id.isNotNull());
        return wrap(atendProfQuery).exists();
    }
	
}
