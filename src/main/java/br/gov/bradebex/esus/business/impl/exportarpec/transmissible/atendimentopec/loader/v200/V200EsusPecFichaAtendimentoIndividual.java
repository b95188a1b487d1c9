/*
 * Builds the individual-care form transport for one professional care record, with a single child
 * entry describing that visit. getAtendimentoIndividual fills the header, UUID and origin. It then
 * fills the child with citizen data, shift, care type, current measurements, exams, the first
 * integrative practice, prenatal data and conducts. Exam codes come from two getExames queries
 * that marqueExamesAtendimentoIndividual merges, and prenatal counts come from
 * getValorAntecedenteItem. Both dao and pecAtendimentoConvertible are set only by the two-argument
 * constructor, and getAtendimentoIndividual uses both.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v200;

import br.gov.braretro.common.utils.date.EsusDataUtil;
import br.gov.bradebex.esus.cds.common.api.enums.common.CdsTurnoDbEnum;
import br.gov.bradebex.esus.cds.common.api.enums.common.ProcedimentoDbEnum;
import br.gov.bradebex.esus.cds.v2000.transport.dto.atendimentoindividual.V2000FichaAtendimentoIndividualChildTransport;
import br.gov.bradebex.esus.cds.v2000.transport.dto.atendimentoindividual.V2000FichaAtendimentoIndividualMasterTransport;
import br.gov.bradebex.esus.cds.v2000.transport.dto.atendimentoindividual.V2000OutrosSiaTransport;
import br.gov.bradebex.esus.enums.AntecedenteTipoItemDbEnum;
import br.gov.bradebex.esus.enums.TipoAtendimentoProfissionalEnum;
import br.gov.bradebex.esus.model.res.AtendimentoProfissional;
import br.gov.bradebex.esus.model.res.AtendimentoProfissionalPreNatal;
import br.gov.bradebex.esus.model.res.Encaminhamento;
import br.gov.bradebex.esus.model.res.Medicao;
import br.gov.bradebex.esus.model.res.TipoEncaminhamentoInterno;
import br.gov.bradebex.esus.model.res.antecedente.AntecedenteHistorico;
import br.gov.bradebex.esus.model.res.antecedente.AntecedenteItem;
import br.gov.bradebex.esus.model.res.antecedente.q4.QAntecedenteHistorico;
import br.gov.bradebex.esus.model.res.enums.TipoAtendimentoDbEnum;
import br.gov.bradebex.esus.model.res.enums.TipoEncaminhamentoIndividualDbEnum;
import br.gov.bradebex.esus.model.res.exame.q4.QExameRequisitado;
import br.gov.bradebex.esus.model.res.habitopessoal.PraticaIntegrativaComplementar;
import br.gov.bradebex.esus.utils.AntecedenteHistoricoHelper;
import br.ufsc.bridge.pec.data.DAO;
import br.ufsc.bridge.pec.model.cidadao.Cidadao;
import br.ufsc.bridge.pec.model.enums.CdsOrigemEnum;
import br.ufsc.bridge.pec.model.procedimento.GrupoProcedimentos;
import br.ufsc.bridge.pec.model.procedimento.q4.QProcedimento;

import com.lantanor.util.NumberUtils;
import com.querydsl.jpa.impl.JPAQuery;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class V200EsusPecFichaAtendimentoIndividual {

	/**
	 * Used for the prenatal entity lookup and for every QueryDSL query in this class.
	 */
	private DAO dao;
	private V200EsusPecAtendimentoEntity2ThriftConvertibleImpl pecAtendimentoConvertible;

	public V200EsusPecFichaAtendimentoIndividual() {
	}

	public V200EsusPecFichaAtendimentoIndividual(final DAO dao, final V200EsusPecAtendimentoEntity2ThriftConvertibleImpl pecAtendimentoConvertible) {
		this.dao = dao;
		this.pecAtendimentoConvertible = pecAtendimentoConvertible;
	}

	/**
	 * Returns a master transport holding exactly one child. If cidadao is null, the CNS, sex and
	 * birth date of the child stay unset. The care record needs a professional care type, and an
	 * atendimento with a prontuario for the exam queries.
	 */
	public V2000FichaAtendimentoIndividualMasterTransport getAtendimentoIndividual(final AtendimentoProfissional atendimentoProfissional, final Cidadao cidadao) {
		final V2000FichaAtendimentoIndividualMasterTransport transport = new V2000FichaAtendimentoIndividualMasterTransport();
		transport.setHeaderTransport(pecAtendimentoConvertible.getAtendimentoHeaderForm(atendimentoProfissional));
		transport.setUuidFicha(atendimentoProfissional.getUuid());
		transport.setTpCdsOrigem(CdsOrigemEnum.PEC.getId());

		final List<V2000FichaAtendimentoIndividualChildTransport> childList = new ArrayList<>();

		final V2000FichaAtendimentoIndividualChildTransport aba = new V2000FichaAtendimentoIndividualChildTransport();
		if (cidadao != null) {
			aba.setCns(cidadao.getCns());
			aba.setSexo(cidadao.getSexo().getId());
			aba.setDataNascimento(cidadao.getDataNascimento());
		}
		aba.setLocalDeAtendimento(1L);	// TODO - Em qual cenário é possível não preencher o tipo (local)?

		// The shift comes from the start time. If getTurnoByHora returns null, the shift is left
		// unset instead of defaulted.
		final CdsTurnoDbEnum turno = CdsTurnoDbEnum.getTurnoByHora(atendimentoProfissional.getDataHorarioInicio());
		if (turno != null) {
			aba.setTurno(turno.getId());
		}

		// Care type priority: an explicit type id is mapped through TipoAtendimentoDbEnum.
		// Otherwise an initial-listening professional type gives ESCUTA_INICIAL_ORIENTACAO, and
		// any other type falls back to CONSULTA_NO_DIA.
		if (atendimentoProfissional.getTipoAtendimento() != null) {
			final TipoAtendimentoDbEnum tipoAtendimentoDbEnum = TipoAtendimentoDbEnum.getEnumById(atendimentoProfissional.getTipoAtendimento().getId());
			aba.setTipoAtendimento(tipoAtendimentoDbEnum.getId());
		} else if (atendimentoProfissional.getTipoAtendimentoProfissional().getId().equals(
				TipoAtendimentoProfissionalEnum.ESCUTA_INICIAL.getId())) {
			aba.setTipoAtendimento(TipoAtendimentoDbEnum.ESCUTA_INICIAL_ORIENTACAO.getId());
		} else {
			aba.setTipoAtendimento(TipoAtendimentoDbEnum.CONSULTA_NO_DIA.getId());
		}

		// Stays null unless a current measurement supplies it, and is read only by the prenatal
		// block below.
		Date dum = null;

		final List<Medicao> medicoes = atendimentoProfissional.getMedicoes();
		if (medicoes != null && !medicoes.isEmpty()) {
			for (final Medicao medicao : medicoes) {
				// Only measurements whose medicaoAnterior is exactly TRUE are skipped, so null
				// counts as current. Each current measurement overwrites weight, height and dum.
				// With two current measurements, the later one in list order wins, even when its
				// weight is null and the earlier one had a value.
				if (!Boolean.TRUE.equals(medicao.getMedicaoAnterior())) {
					aba.setPesoAcompanhamentoNutricional(NumberUtils.castToDouble(medicao.getValorPeso()));
					aba.setAlturaAcompanhamentoNutricional(NumberUtils.castToDouble(medicao.getValorAltura()));
					dum = medicao.getDum();
				}
			}
		}

		marqueExamesAtendimentoIndividual(aba, atendimentoProfissional);

		// Only the first practice in the list is sent; any further ones are ignored.
		if(atendimentoProfissional.getPics() != null && atendimentoProfissional.getPics().size() > 0){
			final PraticaIntegrativaComplementar praticaIntegrativaComplementar = atendimentoProfissional.getPics().get(0);
			aba.setPic(praticaIntegrativaComplementar.getId());
		}

		// Prenatal data is added only when the professional care type is PRE_NATAL. The care
		// record id doubles as the key of the prenatal entity.
		if (atendimentoProfissional.getTipoAtendimentoProfissional().getId().equals(TipoAtendimentoProfissionalEnum.PRE_NATAL.getId())) {
			final Long atendProfId = atendimentoProfissional.getId();
			final AtendimentoProfissionalPreNatal preNatal = dao.find(AtendimentoProfissionalPreNatal.class, atendProfId);
			// fetchOne expects at most one antecedent history per care record. A null result makes
			// both pregnancy and birth counts null.
			final AntecedenteHistorico antecedenteHistoricoEntity = dao.queryFactory().select(QAntecedenteHistorico.antecedenteHistorico)
					.from(QAntecedenteHistorico.antecedenteHistorico).where(QAntecedenteHistorico.antecedenteHistorico.atendProf().id.eq(atendProfId)).fetchOne();

			// Gestational age is the week difference that EsusDataUtil computes between the DUM
			// and the end time of the visit. Without a DUM, the age stays unset and dumDaGestante
			// is set to null.
			if (dum != null) {
				final int idadeGestacional = EsusDataUtil.getDiferencaEmSemanas(dum, atendimentoProfissional.getDataHorarioFim());
				aba.setIdadeGestacional(idadeGestacional);
			}
			aba.setDumDaGestante(dum);
			aba.setNuGestasPrevias(getValorAntecedenteItem(antecedenteHistoricoEntity, AntecedenteTipoItemDbEnum.GESTACAO));
			aba.setNuPartos(getValorAntecedenteItem(antecedenteHistoricoEntity, AntecedenteTipoItemDbEnum.PARTO));
			aba.setStGravidezPlanejada(preNatal.getGravidezPlanejada());
		}

		// Conduct ids are collected from the internal referral first, then from external
		// referrals, so the internal ones come first.
		final List<Long> condutas = new ArrayList<>();
		if (atendimentoProfissional.getAtendimentoProfissionalTipoEncaminhamentoInterno() != null) {
			final Long idTipo = atendimentoProfissional.getAtendimentoProfissionalTipoEncaminhamentoInterno().getTipoEncaminhamentoInterno().getId();
			final Boolean agendado = atendimentoProfissional.getAtendimentoProfissionalTipoEncaminhamentoInterno().getIsAgendado();
			// For example, releasing the citizen with agendado TRUE gives [ALTA_DO_EPISODIO,
			// RETORNO_PARA_CONSULTA_AGENDADA]. Any other internal type adds nothing.
			if (idTipo == TipoEncaminhamentoInterno.LIBERAR_CIDADAO) {
				condutas.add(TipoEncaminhamentoIndividualDbEnum.ALTA_DO_EPISODIO.getId());
				if (Boolean.TRUE.equals(agendado)) {
					condutas.add(TipoEncaminhamentoIndividualDbEnum.RETORNO_PARA_CONSULTA_AGENDADA.getId());
				}
			} else if (idTipo == TipoEncaminhamentoInterno.ADICIONAR_LISTA_ATENDIMENTO) {
				condutas.add(TipoEncaminhamentoIndividualDbEnum.ENCAMINHAMENTO_INTERNO_DO_DIA.getId());
				if (Boolean.TRUE.equals(agendado)) {
					condutas.add(TipoEncaminhamentoIndividualDbEnum.RETORNO_PARA_CONSULTA_AGENDADA.getId());
				}
			}
		}
		if (atendimentoProfissional.getEncaminhamentos() != null && !atendimentoProfissional.getEncaminhamentos().isEmpty()) {
			for (final Encaminhamento encaminhamento : atendimentoProfissional.getEncaminhamentos()) {
				// A referral whose specialty has a CDS conduct adds that conduct's id only if the
				// list does not already hold it. If two referrals map to the same conduct, or one
				// repeats RETORNO_PARA_CONSULTA_AGENDADA, the id appears once.
				if (encaminhamento.getEspecialidadeSisreg().getCdsConduta() != null && !condutas.contains(encaminhamento.
						getEspecialidadeSisreg().getCdsConduta().getTipoEncaminhamento().getId())) {
					condutas.add(encaminhamento.getEspecialidadeSisreg().getCdsConduta().getTipoEncaminhamento().getId());
				}
			}
		}
		aba.setCondutas(condutas);

		childList.add(aba);

		transport.setAtendimentosIndividuais(childList);
		return transport;
	}

	/**
	 * Codes known to ProcedimentoDbEnum go to plain requested or evaluated lists. Any other code
	 * becomes one OutrosSia entry per code, flagged "S" when requested and "A" when evaluated. For
	 * example, an unknown code found by both queries yields a single entry with ["S", "A"].
	 */
	private void marqueExamesAtendimentoIndividual(final V2000FichaAtendimentoIndividualChildTransport aba, final AtendimentoProfissional atendimentoProfissional) {
		final List<String> examesSolicitados = new ArrayList<>();
		final List<String> examesAvaliados = new ArrayList<>();
		final Map<String, V2000OutrosSiaTransport> outrosSia = new HashMap<>();

		List<String> codsExame = getExames(true, atendimentoProfissional.getId(), atendimentoProfissional.getAtendimento().getProntuario().getId());
		for (final String exame : codsExame) {
			if (ProcedimentoDbEnum.getProcedimentoByCodigoInExames(exame) != null) {
				examesSolicitados.add(exame);
			} else {
				final V2000OutrosSiaTransport outroSia = new V2000OutrosSiaTransport();
				outroSia.setCodigoExame(exame);
				outroSia.getSolicitadoAvaliado().add("S");
				outrosSia.put(exame, outroSia);
			}
		}

		// The evaluated pass runs after the requested pass, so an unknown code already in the map
		// gets "A" appended after its "S" instead of getting a second entry.
		codsExame = getExames(false, atendimentoProfissional.getId(), atendimentoProfissional.getAtendimento().getProntuario().getId());
		for (final String exame : codsExame) {
			if (ProcedimentoDbEnum.getProcedimentoByCodigoInExames(exame) != null) {
				examesAvaliados.add(exame);
			} else {
				if (outrosSia.containsKey(exame)) {
					final V2000OutrosSiaTransport siaTransport = outrosSia.get(exame);
					siaTransport.getSolicitadoAvaliado().add("A");
				} else {
					final V2000OutrosSiaTransport outroSia = new V2000OutrosSiaTransport();
					outroSia.setCodigoExame(exame);
					outroSia.getSolicitadoAvaliado().add("A");
					outrosSia.put(exame, outroSia);
				}
			}
		}

		aba.setExamesSolicitados(examesSolicitados);
		aba.setExamesAvaliados(examesAvaliados);
		// The list follows HashMap iteration order, which does not match the order of the query
		// results.
		aba.setOutrosSia(new ArrayList<V2000OutrosSiaTransport>(outrosSia.values()));
	}

	/**
	 * Returns the MS procedure codes of exams on the given prontuario, leaving out the
	 * integrated-care offers group. When solicitado is true, it keeps exams requested in this care
	 * record that have a requisition. Otherwise it keeps exams whose result was recorded in this
	 * care record. Duplicate codes are returned as the query yields them.
	 */
	private List<String> getExames(final boolean solicitado, final Long atendProfId, final Long prontuarioId) {
		final JPAQuery<String> query = dao.queryFactory().select(QProcedimento.procedimento.codigoMS).from(QExameRequisitado.exameRequisitado)
				.join(QExameRequisitado.exameRequisitado.procedimento(), QProcedimento.procedimento)
				.where(QExameRequisitado.exameRequisitado.prontuario().id.eq(prontuarioId))
				.where(QProcedimento.procedimento.grupo.ne(GrupoProcedimentos.OFERTAS_CUIDADOS_INTEGRADOS.getId()));

		if (solicitado) {
			query.where(QExameRequisitado.exameRequisitado.atendimentoProfissionalSolicitacao().id.eq(atendProfId)
					.and(QExameRequisitado.exameRequisitado.requisicaoExame().isNotNull()));
		} else {
			query.where(QExameRequisitado.exameRequisitado.atendimentoProfissionalResultado().id.eq(atendProfId));
		}

		return query.fetch();
	}

	/**
	 * Looks up the item of the given type in the history's items. A null history, a missing item
	 * or a blank value all give null.
	 */
	private Integer getValorAntecedenteItem(final AntecedenteHistorico antecedente, final AntecedenteTipoItemDbEnum tipo) {
		if (antecedente != null) {
			final AntecedenteItem item = AntecedenteHistoricoHelper.get(antecedente.getItens(), tipo);
			if (item != null && StringUtils.isNotBlank(item.getValorString())) {
				// A value that is not a plain integer makes Integer.valueOf throw
				// NumberFormatException, which propagates to getAtendimentoIndividual.
				return Integer.valueOf(item.getValorString());
			}
		}
		return null;
	}

}
