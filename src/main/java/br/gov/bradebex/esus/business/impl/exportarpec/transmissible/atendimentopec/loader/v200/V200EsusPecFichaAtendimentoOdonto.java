/*
 * Builds the dental care record transport for one professional attendance. It reads the dental
 * attendance row, the objective-evolution flag, the problem list and the dental evolutions through
 * QueryDSL queries on the injected DAO. getAtendimentoOdontologico fills the master's header, uuid
 * and origin. It then fills a single child with shift, citizen data, special needs, pregnancy,
 * attendance type and the dental sections, and last calls marqueProcedimentosOdontologicos to
 * count the procedures into it. The two collaborators are set only by the constructor and are only
 * read afterwards.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v200;

import br.gov.bradebex.esus.atendimento.prenatal.TipoPreNatal;
import br.gov.bradebex.esus.cds.common.api.enums.common.CdsTurnoDbEnum;
import br.gov.bradebex.esus.cds.common.api.enums.common.ProcedimentoDbEnum;
import br.gov.bradebex.esus.cds.v2000.transport.dto.atendimentoodontologico.V2000FichaAtendimentoOdontologicoChildTransport;
import br.gov.bradebex.esus.cds.v2000.transport.dto.atendimentoodontologico.V2000FichaAtendimentoOdontologicoMasterTransport;
import br.gov.bradebex.esus.cds.v2000.transport.dto.atendimentoodontologico.V2000ProcedimentoQuantidadeTransport;
import br.gov.bradebex.esus.model.res.AtendimentoProcedimento;
import br.gov.bradebex.esus.model.res.AtendimentoProfissional;
import br.gov.bradebex.esus.model.res.Encaminhamento;
import br.gov.bradebex.esus.model.res.enums.TipoAtendimentoDbEnum;
import br.gov.bradebex.esus.model.res.odonto.AtendimentoProfissionalOdonto;
import br.gov.bradebex.esus.model.res.odonto.TipoConsultaOdonto;
import br.gov.bradebex.esus.model.res.odonto.TipoEncamOdonto;
import br.gov.bradebex.esus.model.res.odonto.TipoFornecimentoOdonto;
import br.gov.bradebex.esus.model.res.odonto.evolucaoodonto.EvolucaoOdontologica;
import br.gov.bradebex.esus.model.res.odonto.evolucaoodonto.q4.QEvolucaoOdontologica;
import br.gov.bradebex.esus.model.res.odonto.q4.QAtendimentoProfissionalOdonto;
import br.gov.bradebex.esus.model.res.odonto.q4.QTipoVigSaudeBucal;
import br.gov.bradebex.esus.model.res.q4.QEvolucaoAvaliacao;
import br.gov.bradebex.esus.model.res.q4.QEvolucaoObjetivo;
import br.gov.bradebex.esus.model.res.q4.QProblema;
import br.gov.bradebex.esus.model.res.q4.QProblemaEvolucao;
import br.ufsc.bridge.pec.data.DAO;
import br.ufsc.bridge.pec.model.ciap.q4.QCiap;
import br.ufsc.bridge.pec.model.cidadao.Cidadao;
import br.ufsc.bridge.pec.model.enums.CdsOrigemEnum;
import br.ufsc.bridge.pec.model.enums.SituacaoProblemaEnum;
import br.ufsc.bridge.pec.model.procedimento.Procedimento;
import br.ufsc.bridge.pec.model.querydsl.QueryDslUtils;

import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.jpa.impl.JPAQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Popula objeto AtendimentoOdontologicoTransport com dados provenientes de um
 * Atendimento Profissional Odonto
 *
 */
public class V200EsusPecFichaAtendimentoOdonto {

	/**
	 * Source of the JPA query factory used by every lookup in this class.
	 */
	private DAO dao;

	/**
	 * Supplies the shared attendance header placed on the master transport.
	 */
	private V200EsusPecAtendimentoEntity2ThriftConvertibleImpl pecAtendimentoConvertible;

	/**
	 * isEscutaInicialOdonto is unboxed in the type-of-attendance branch, so it must not be null.
	 * The attendance must also reach a prontuario through getAtendimento for the pregnancy lookup.
	 */
	public V2000FichaAtendimentoOdontologicoMasterTransport getAtendimentoOdontologico(
			AtendimentoProfissional atendimentoProfissional, Cidadao cidadao, Boolean isEscutaInicialOdonto) {

		// RES
		JPAQuery<AtendimentoProfissionalOdonto> query = dao.queryFactory()
				.select(QAtendimentoProfissionalOdonto.atendimentoProfissionalOdonto);

		// The filter is by the owning attendance id, so at most the first dental row for that
		// attendance is used.
		query.from(QAtendimentoProfissionalOdonto.atendimentoProfissionalOdonto)
				.where(QAtendimentoProfissionalOdonto.atendimentoProfissionalOdonto.atendimentoProfissional().id
						.eq(atendimentoProfissional.getId()));

		// fetchFirst yields null when no dental row exists, and then the whole dental block below
		// is skipped, leaving consultation, surveillance, supply and referral lists unset.
		AtendimentoProfissionalOdonto atendimentoProfissionalOdontoJPA = query.fetchFirst();

		// Only one child is ever created, and it is added alone to the list at the end.
		V2000FichaAtendimentoOdontologicoMasterTransport atendimentoMasterTransport = new V2000FichaAtendimentoOdontologicoMasterTransport();

		V2000FichaAtendimentoOdontologicoChildTransport atendimentoChildTransport = new V2000FichaAtendimentoOdontologicoChildTransport();

		List<V2000FichaAtendimentoOdontologicoChildTransport> atendimentosList = new ArrayList<>();

		// Header Transport Globais
		atendimentoMasterTransport.setHeaderTransport(pecAtendimentoConvertible.getAtendimentoHeaderForm(atendimentoProfissional));

		// Atribui uuid do pec
		atendimentoMasterTransport.setUuidFicha(atendimentoProfissional.getUuid());

		// id Origem PEC
		atendimentoMasterTransport.setTpCdsOrigem(CdsOrigemEnum.PEC.getId());

		// Turno Atendimento. Se getDataHorarioInicio for nulo não atribuir
		CdsTurnoDbEnum turno = CdsTurnoDbEnum.getTurnoByHora(atendimentoProfissional.getDataHorarioInicio());
		// The shift is left unset when getTurnoByHora finds no shift, for example when the start
		// time is null.
		if (turno != null) {
			atendimentoChildTransport.setTurno(turno.getId());
		}

		// Dados do Cidadão
		if (cidadao != null) {
			// Cns cidadao
			atendimentoChildTransport.setNumCartaoSus(cidadao.getCns());

			// DataNascimento cidadao
			atendimentoChildTransport.setDtNascimento(cidadao.getDataNascimento());

			// sexo
			atendimentoChildTransport.setSexo(cidadao.getSexo().getId());
		}

		// Local Atendimento
		atendimentoChildTransport.setLocalAtendimento(1L);

		// Necessidades especiais se ficha de evolucao odontologico
		Boolean necessidadesEspeciais = dao.queryFactory().select(QEvolucaoObjetivo.evolucaoObjetivo.necessidadesEspeciais)
												.from(QEvolucaoObjetivo.evolucaoObjetivo)
												.where(QEvolucaoObjetivo.evolucaoObjetivo.atendimentoProfissional().id
														.eq(atendimentoProfissional.getId()))
												.fetchOne();
		// fetchOne gives null when the attendance has no objective evolution, so the flag is sent
		// as null. More than one matching row makes QueryDSL throw.
		atendimentoChildTransport.setNecessidadesEspeciais(necessidadesEspeciais);

		// Gestante
		atendimentoChildTransport.setGestante(this.hasGestacaoAtiva(atendimentoProfissional.getAtendimento().getProntuario().getId()));

		// Tipo de Atendimento
		if (isEscutaInicialOdonto) {
			// Initial listening overrides the stored type. Otherwise the stored type is used, and
			// CONSULTA_NO_DIA is the fallback when none is stored.
			atendimentoChildTransport.setTipoAtendimento(TipoAtendimentoDbEnum.ESCUTA_INICIAL_ORIENTACAO.getId());
		} else if (atendimentoProfissional.getTipoAtendimento() != null){
			atendimentoChildTransport.setTipoAtendimento(atendimentoProfissional.getTipoAtendimento().getId());
		} else {
			atendimentoChildTransport.setTipoAtendimento(TipoAtendimentoDbEnum.CONSULTA_NO_DIA.getId());
		}

		// Processa das informações odontologicas
		if (atendimentoProfissionalOdontoJPA != null) {
			// Tipo de Consulta
			TipoConsultaOdonto tipoConsultaOdonto = atendimentoProfissionalOdontoJPA.getTipoConsultaOdonto();
			if (tipoConsultaOdonto != null) {
				// The single consultation type is wrapped as a one-element list, because the
				// transport expects a list.
				atendimentoChildTransport.setTiposConsultaOdonto(Arrays.asList(tipoConsultaOdonto.getId()));
			}


			// Vigilância em Saúde Bucal
			if (atendimentoProfissional.getId() != null) {
				// Joins each evaluation to its oral-health surveillance types and keeps the
				// evaluation whose id equals the attendance id. When nothing matches, an empty
				// list is set rather than null.
				List<Long> tiposVigilanciaBucal = dao.queryFactory()
						.select(QTipoVigSaudeBucal.tipoVigSaudeBucal.id).from(QEvolucaoAvaliacao.evolucaoAvaliacao)
						.innerJoin(QEvolucaoAvaliacao.evolucaoAvaliacao.tipoVigilancia, QTipoVigSaudeBucal.tipoVigSaudeBucal)
						.where(QEvolucaoAvaliacao.evolucaoAvaliacao.id.eq(atendimentoProfissional.getId())).fetch();

				atendimentoChildTransport.setTiposVigilanciaSaudeBucal(tiposVigilanciaBucal);
			}

			// Tipos de Fornecimento
			List<Long> tiposFornecimento = getTiposFornecimento(
					atendimentoProfissionalOdontoJPA.getCdsTipoFornecimOdonto());

			// getTiposFornecimento and getCondutas both build new ArrayLists, which is why the
			// conduct list can be appended to below.
			atendimentoChildTransport.setTiposFornecimOdonto(tiposFornecimento);
			// Tipos de Encaminhamentos oriundos de Condutas
			List<Long> condutas = getCondutas(atendimentoProfissionalOdontoJPA.getTipoConduta());

			// Merges referral types into the conduct ids without duplicates. For example, conducts
			// [2] and referrals whose types are 2 and 5 give [2, 5].
			if (atendimentoProfissional.getEncaminhamentos() != null
					&& !atendimentoProfissional.getEncaminhamentos().isEmpty()) {
				for (Encaminhamento encaminhamento : atendimentoProfissional.getEncaminhamentos()) {

					// Each referral must have a SISREG specialty. Referrals whose specialty has no
					// dental referral type are ignored.
					if (encaminhamento.getEspecialidadeSisreg().getTipoEncaminhamentoOdonto() != null &&
						!condutas.contains(encaminhamento.getEspecialidadeSisreg().getTipoEncaminhamentoOdonto()
										 .getTipoEncaminhamento().getId())) {
						
						condutas.add(encaminhamento.getEspecialidadeSisreg().getTipoEncaminhamentoOdonto()
										 .getTipoEncaminhamento().getId());
					}
				}
			}

			// Set only after the merge, so the transport gets conducts and referral types in one
			// list.
			atendimentoChildTransport.setTiposEncamOdonto(condutas);
		}

		// carrega procedimentos do atendimento e das evoluções odontológicas
		marqueProcedimentosOdontologicos(atendimentoProfissional, atendimentoChildTransport);

		// The master always carries exactly one child.
		atendimentosList.add(atendimentoChildTransport);
		atendimentoMasterTransport.setAtendimentosOdontologicos(atendimentosList);
		return atendimentoMasterTransport;
	}

	/**
	 * True when the record has any problem coded TipoPreNatal.CIAP_W78 whose latest evolution is
	 * ATIVO. exists() only checks for a row and does not load it.
	 */
	private Boolean hasGestacaoAtiva(Long prontuarioId) {
		// The situation is tested on the joined latest evolution only, so earlier evolutions of
		// the same problem do not count.
		final BooleanExpression ATIVO = QProblemaEvolucao.problemaEvolucao.situacao.eq(SituacaoProblemaEnum.ATIVO);
		return QueryDslUtils.wrap(dao.queryFactory()
				.from(QProblema.problema)
				.join(QProblema.problema.ultimaEvolucao(), QProblemaEvolucao.problemaEvolucao)
				.join(QProblema.problema.ciap(), QCiap.ciap)
				.where(QProblema.problema.prontuario().id.eq(prontuarioId)
						.and(QCiap.ciap.codigoCiap.eq(TipoPreNatal.CIAP_W78))
						.and(ATIVO)
				)).exists();
	}

	/**
	 * Counts procedures by codigoMS across the dental evolutions and the attendance's own
	 * procedures, then splits them into dental and other SIA lists. For example, evolutions with
	 * [A, B] and [A] plus an attendance with [A] give A=3 and B=1.
	 */
	private void marqueProcedimentosOdontologicos(AtendimentoProfissional atendimentoProfissional,
			V2000FichaAtendimentoOdontologicoChildTransport atendimentoChildTransport) {
		Map<String, Integer> procedimentoFrequence = new HashMap<>();

		Long idAtendimento = atendimentoProfissional.getId();
		// Evolutions are matched on the id of their dental attendance compared to the professional
		// attendance id.
		List<EvolucaoOdontologica> evolucoesOdontologicas = dao.queryFactory()
				.select(QEvolucaoOdontologica.evolucaoOdontologica)
				.from(QEvolucaoOdontologica.evolucaoOdontologica)
				.where(QEvolucaoOdontologica.evolucaoOdontologica.atendimentoProfissionalOdonto()
						.id.eq(idAtendimento)).fetch();

		if (evolucoesOdontologicas != null) {

			for (EvolucaoOdontologica evolucaoOdontologica : evolucoesOdontologicas) {
				for (Procedimento procedimento : evolucaoOdontologica.getProcedimentos()) {
					String codigoMS = procedimento.getCodigoMS();

					// A missing key starts at 1, and an existing one is incremented, so repeats of
					// a code add up instead of creating new entries.
					Integer count = procedimentoFrequence.get(codigoMS);

					if (count == null) {
						procedimentoFrequence.put(codigoMS, 1);
					} else {
						procedimentoFrequence.put(codigoMS, count + 1);
					}
				}
			}
		}

		// getProcedimentos must not be null. Its entries are merged into the same counts as the
		// evolutions.
		for (AtendimentoProcedimento procedimento : atendimentoProfissional.getProcedimentos()) {
			String codigoMS = procedimento.getProcedimento().getCodigoMS();

			Integer count = procedimentoFrequence.get(codigoMS);

			if (count == null) {
				procedimentoFrequence.put(codigoMS, 1);
			} else {
				procedimentoFrequence.put(codigoMS, count + 1);
			}
		}


		// Entries come from a HashMap, so the order of both lists is not defined.
		List<V2000ProcedimentoQuantidadeTransport> procedimentos = new ArrayList<>();
		List<V2000ProcedimentoQuantidadeTransport> outrosSia = new ArrayList<>();


		for (Map.Entry<String, Integer> entry : procedimentoFrequence.entrySet()) {
			V2000ProcedimentoQuantidadeTransport procedimentoQuantidadeTransport = new V2000ProcedimentoQuantidadeTransport();
			procedimentoQuantidadeTransport.setCoMsProcedimento(entry.getKey());
			procedimentoQuantidadeTransport.setQuantidade(entry.getValue());

			// A code known to ProcedimentoDbEnum as dental goes to the performed procedures, and
			// any other code goes to the other-SIA list.
			if (ProcedimentoDbEnum.getProcedimentoByCodigoInProcedimentosOdontologico(entry.getKey()) != null) {
				procedimentos.add(procedimentoQuantidadeTransport);			
			} else {
				outrosSia.add(procedimentoQuantidadeTransport);
			}
		}
		atendimentoChildTransport.setProcedimentosRealizados(procedimentos);
		atendimentoChildTransport.setOutrosSiaProcedimentos(outrosSia);
	}

	/**
	 * The set must not be null. An empty set gives an empty, mutable list.
	 */
	private List<Long> getCondutas(Set<TipoEncamOdonto> condutasAtendimentoOdonto) {
		List<Long> tiposCondutas = new ArrayList<>();
		for (TipoEncamOdonto conduta : condutasAtendimentoOdonto) {
			tiposCondutas.add(Long.valueOf(conduta.getId()));
		}
		return tiposCondutas;
	}

	/**
	 * Same conversion as getCondutas, applied to supply types. A null set is not allowed.
	 */
	private List<Long> getTiposFornecimento(Set<TipoFornecimentoOdonto> fornecimentosAtendimentoOdonto) {
		List<Long> tiposFornecimentos = new ArrayList<>();
		for (TipoFornecimentoOdonto fornecimento : fornecimentosAtendimentoOdonto) {
			tiposFornecimentos.add(Long.valueOf(fornecimento.getId()));
		}
		return tiposFornecimentos;
	}

	/**
	 * Both dependencies are required by the loader methods, and nothing else initializes them.
	 */
	public V200EsusPecFichaAtendimentoOdonto(final DAO dao,
			final V200EsusPecAtendimentoEntity2ThriftConvertibleImpl pecAtendimentoConvertible) {
		this.dao = dao;
		this.pecAtendimentoConvertible = pecAtendimentoConvertible;
	}
}
