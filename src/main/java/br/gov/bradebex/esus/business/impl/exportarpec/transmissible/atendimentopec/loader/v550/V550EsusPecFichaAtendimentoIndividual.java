/*
 * Builds the export transport for one individual-care record from a professional care entity.
 * getAtendimentoIndividual fills a single child transport in one pass. It reads the citizen, the
 * entity's own fields and its current measurements, then runs Querydsl JPA queries through the
 * shared EntityManager for breastfeeding, antecedent history, pre-natal data, the RNDS id and the
 * observation finalizer. The private helpers each run one query or conversion, and their results
 * go straight back into the child. The finished child is wrapped in a master transport with the
 * caller's header, and nothing is kept between calls.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v550;

import br.gov.braretro.common.utils.EsusUtils;
import br.gov.braretro.common.utils.date.EsusDataUtil;
import br.gov.bradebex.esus.ExameToTransportUtils;
import br.gov.bradebex.esus.atendimento.puericultura.PuericulturaGestacaoCiapCidEnum;
import br.gov.bradebex.esus.atendimento.puericultura.TipoAleitamentoMaterno;
import br.gov.bradebex.esus.cds.common.api.enums.atendimentoindividual.StatusExameDbEnum;
import br.gov.bradebex.esus.cds.common.api.enums.common.CdsTurnoDbEnum;
import br.gov.bradebex.esus.cds.transport.dto.atendimentoindividual.ProblemaCondicaoAvaliacaoAITransport;
import br.gov.bradebex.esus.cds.transport.dto.common.EncaminhamentoExternoTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.LotacaoHeaderTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.MedicamentoTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.OutrosSiaTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.ResultadosExameTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.VariasLotacoesHeaderTransport;
import br.gov.bradebex.esus.cds.v600.transport.dto.atendimentoindividual.V600FichaAtendimentoIndividualChildTransport;
import br.gov.bradebex.esus.cds.v600.transport.dto.atendimentoindividual.V600FichaAtendimentoIndividualMasterTransport;
import br.gov.bradebex.esus.enums.AntecedenteTipoItemDbEnum;
import br.gov.bradebex.esus.enums.TipoAtendimentoProfissionalEnum;
import br.gov.bradebex.esus.enums.TipoFrequenciaDbEnum;
import br.gov.bradebex.esus.helper.SexoByIdentidadeGeneroHelper;
import br.gov.bradebex.esus.model.res.AtendimentoProfissional;
import br.gov.bradebex.esus.model.res.AtendimentoProfissionalPreNatal;
import br.gov.bradebex.esus.model.res.CdsConduta;
import br.gov.bradebex.esus.model.res.Encaminhamento;
import br.gov.bradebex.esus.model.res.Medicao;
import br.gov.bradebex.esus.model.res.QAtendimentoProfissional;
import br.gov.bradebex.esus.model.res.QAtendimentoProfissionalPuericultura;
import br.gov.bradebex.esus.model.res.antecedente.AntecedenteHistorico;
import br.gov.bradebex.esus.model.res.antecedente.AntecedenteItem;
import br.gov.bradebex.esus.model.res.antecedente.QAntecedenteHistorico;
import br.gov.bradebex.esus.model.res.enums.TipoAtendimentoDbEnum;
import br.gov.bradebex.esus.model.res.exame.ExameRequisitado;
import br.gov.bradebex.esus.model.res.exame.QExameRequisitado;
import br.gov.bradebex.esus.model.res.observacao.QAtendProfissionalObservacao;
import br.gov.bradebex.esus.model.res.observacao.QAtendimentoObservacao;
import br.gov.bradebex.esus.pec.business.impl.user.exameresultado.ExameResultadoService;
import br.gov.bradebex.esus.pec.business.impl.user.receita.ReceitaServiceImpl;
import br.gov.bradebex.esus.utils.AntecedenteHistoricoHelper;
import br.ufsc.bridge.pec.backend.app.config.graflux.service.InstrumentationService;
import br.ufsc.bridge.pec.backend.common.util.DateUtils;
import br.ufsc.bridge.pec.model.cbo.QCbo;
import br.ufsc.bridge.pec.model.cidadao.Cidadao;
import br.ufsc.bridge.pec.model.configuracao.QEnvioRnds;
import br.ufsc.bridge.pec.model.enums.CdsOrigemEnum;
import br.ufsc.bridge.pec.model.enums.TipoRegistroRndsEnum;
import br.ufsc.bridge.pec.model.equipe.Equipe;
import br.ufsc.bridge.pec.model.equipe.QEquipe;
import br.ufsc.bridge.pec.model.lotacao.Lotacao;
import br.ufsc.bridge.pec.model.lotacao.QLotacao;
import br.ufsc.bridge.pec.model.procedimento.QProcedimento;
import br.ufsc.bridge.pec.model.profissional.QProfissional;
import br.ufsc.bridge.pec.model.unidadesaude.QUnidadeSaude;

import com.mysema.query.jpa.impl.JPAQuery;
import com.mysema.query.types.expr.BooleanExpression;
import com.lantanor.util.NumberUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Lombok builds a constructor for the four final fields, so Spring injects all collaborators once
 * and they never change afterwards.
 */
@Component
@RequiredArgsConstructor
public class V550EsusPecFichaAtendimentoIndividual {

	/**
	 * Shared by every query in this class and by the pre-natal lookup with em.find.
	 */
	private final EntityManager em;
	
	private final ExameResultadoService exameResultadoService;
	
	private final ReceitaServiceImpl receitaService;
	
	private final InstrumentationService instrumentationService; 

	/**
	 * Returns a master transport with exactly one child. cidadao may be null, and then CNS, CPF,
	 * sex and birth date stay unset. atendimentoProfissional, its atendimento and local, its
	 * tipoAtendimentoProfissional and its conduct set are all dereferenced without checks.
	 * temGravidez only controls whether gestational age is computed.
	 */
	public V600FichaAtendimentoIndividualMasterTransport getAtendimentoIndividual(AtendimentoProfissional atendimentoProfissional, Cidadao cidadao, boolean temGravidez, VariasLotacoesHeaderTransport variasLotacoesHeaderTransport) {
		V600FichaAtendimentoIndividualMasterTransport transport = new V600FichaAtendimentoIndividualMasterTransport();
		transport.setHeaderTransport(variasLotacoesHeaderTransport);
		transport.setUuidFicha(atendimentoProfissional.getUuid());
		// The origin is always PEC, whatever kind of care this is.
		transport.setTpCdsOrigem(CdsOrigemEnum.PEC.getId());
		
		List<V600FichaAtendimentoIndividualChildTransport> childList = new ArrayList<>();
		V600FichaAtendimentoIndividualChildTransport faiChildTransp = new V600FichaAtendimentoIndividualChildTransport();
		if(cidadao != null){
			faiChildTransp.setCns(cidadao.getCns());
			faiChildTransp.setCpfCidadao(cidadao.getCpf());
			faiChildTransp.setSexo(SexoByIdentidadeGeneroHelper.getSexoId(cidadao.getSexo(),
					cidadao.getIdentidadeGeneroDbEnum()));
			faiChildTransp.setDataNascimento(EsusDataUtil.getMiddayDate(cidadao.getDataNascimento()));
		}
		
		faiChildTransp.setLocalDeAtendimento(atendimentoProfissional.getAtendimento().getLocalAtendimento().getId());
		
		// The shift comes from the start time; when no shift matches, the turno field is left
		// unset.
		CdsTurnoDbEnum turno = CdsTurnoDbEnum.getTurnoByHora(atendimentoProfissional.getDataHorarioInicio());
		if (turno != null) {
			faiChildTransp.setTurno(turno.getId());
		}
		
		// An explicit care type wins. Without one, initial listening maps to
		// ESCUTA_INICIAL_ORIENTACAO and every other professional care type falls back to
		// CONSULTA_NO_DIA. For example, no tipoAtendimento with type PUERICULTURA gives
		// CONSULTA_NO_DIA.
		if(atendimentoProfissional.getTipoAtendimento() != null){
			TipoAtendimentoDbEnum tipoAtendimentoDbEnum = TipoAtendimentoDbEnum.getEnumById(atendimentoProfissional.getTipoAtendimento().getId());
			faiChildTransp.setTipoAtendimento(tipoAtendimentoDbEnum.getId());
		}else if (atendimentoProfissional.getTipoAtendimentoProfissional().getId().equals(TipoAtendimentoProfissionalEnum.ESCUTA_INICIAL.getId())) {
			faiChildTransp.setTipoAtendimento(TipoAtendimentoDbEnum.ESCUTA_INICIAL_ORIENTACAO.getId());
		} else {
			faiChildTransp.setTipoAtendimento(TipoAtendimentoDbEnum.CONSULTA_NO_DIA.getId());
		}
		

		/* Ficha de consulta */
		if(atendimentoProfissional.getTipoParticipacaoCidadao() != null){
			faiChildTransp.setTipoParticipacaoCidadao(atendimentoProfissional.getTipoParticipacaoCidadao().getId());
		}
		if(atendimentoProfissional.getTipoParticipacaoProfissionalConvidado() != null){
			faiChildTransp.setTipoParticipacaoProfissionalConvidado(atendimentoProfissional.getTipoParticipacaoProfissionalConvidado().getId());
		}
		
		
		// Collected in the measurement loop and used twice later, for the DUM field and for
		// gestational age.
		Date dum = null;
		List<Medicao> medicoes = atendimentoProfissional.getMedicoes();
		if (medicoes != null && !medicoes.isEmpty()) {
			for (Medicao medicao : medicoes) {
				// Only current measurements count; a null medicaoAnterior is treated as current.
				// Each current measurement overwrites the previous one, so the last one in list
				// order wins. This includes dum: with two current measurements where only the
				// first has a DUM, dum ends up null.
				if (!Boolean.TRUE.equals(medicao.getMedicaoAnterior())) {
					faiChildTransp.setPesoAcompanhamentoNutricional(NumberUtils.castToDouble(medicao.getValorPeso()));
					faiChildTransp.setAlturaAcompanhamentoNutricional(NumberUtils.castToDouble(medicao.getValorAltura()));
					faiChildTransp.setPerimetroCefalico(NumberUtils.castToDouble(medicao.getValorPerimetroCefalico()));
					faiChildTransp.setVacinaEmDia(EsusUtils.stringToBoolean(medicao.getValorVacinacaoEmDia()));
					dum = medicao.getDum();
				}
			}
		}
		
		
		// Child-care visits fetch the breastfeeding type for this care. uniqueResult gives null
		// when no row exists, which leaves the field unset, and it throws if more than one row
		// matches.
		if(atendimentoProfissional.getTipoAtendimentoProfissional().getId().equals(TipoAtendimentoProfissionalEnum.PUERICULTURA.getId())){
			QAtendimentoProfissionalPuericultura atendProfPuericultura = QAtendimentoProfissionalPuericultura.atendimentoProfissionalPuericultura;
			TipoAleitamentoMaterno tipoAleitamentoMaterno = new JPAQuery(em)
					.from(atendProfPuericultura)
					.where(atendProfPuericultura.atendProf().id.eq(atendimentoProfissional.getId()))
					.uniqueResult(atendProfPuericultura.aleitamentoMaterno);
					
				if(tipoAleitamentoMaterno !=null){
					faiChildTransp.setAleitamentoMaterno(tipoAleitamentoMaterno.getId());
				}				
			
			
			// Only child-care visits get a problem/condition, a fixed list with the single
			// child-care CIAP code; other types leave it unset.
			ProblemaCondicaoAvaliacaoAITransport problemaCondicaoAvaliada = new ProblemaCondicaoAvaliacaoAITransport();
			List<String> ciaps = new ArrayList<>();
			ciaps.add(PuericulturaGestacaoCiapCidEnum.CIAP2_CDS_PUERICULTURA);
			problemaCondicaoAvaliada.setCiaps(ciaps);
			faiChildTransp.setProblemaCondicaoAvaliada(problemaCondicaoAvaliada);
		}

		// Fills the exam list with the codes requested and evaluated in this care.
		marqueExamesAtendimentoIndividual(faiChildTransp, atendimentoProfissional);

		if (atendimentoProfissional.getRacionalidadeSaude() != null) {
			faiChildTransp.setRacionalidadeSaude(atendimentoProfissional.getRacionalidadeSaude().getId());
		}
		
		Long atendProfId = atendimentoProfissional.getId();
		
		// The history may be absent; getValorAntecedenteItem then returns null for both counts.
		AntecedenteHistorico antecedenteHistoricoEntity = new JPAQuery(em)
				.from(QAntecedenteHistorico.antecedenteHistorico)
				.where(QAntecedenteHistorico.antecedenteHistorico.atendProf().id.eq(atendProfId))
				.uniqueResult(QAntecedenteHistorico.antecedenteHistorico);
		
		// DUM and the previous-pregnancy and birth counts are set even when temGravidez is false;
		// only gestational age depends on it.
		faiChildTransp.setDumDaGestante(DateUtils.atNoon(dum));
		faiChildTransp.setNuGestasPrevias(getValorAntecedenteItem(antecedenteHistoricoEntity, AntecedenteTipoItemDbEnum.GESTACAO));
		faiChildTransp.setNuPartos(getValorAntecedenteItem(antecedenteHistoricoEntity, AntecedenteTipoItemDbEnum.PARTO));
				
		// Gestational age is the week difference from DUM to the end of care. For example, a DUM
		// ten weeks before dataHorarioFim gives 10.
		if (dum != null && temGravidez) {
			int idadeGestacional = EsusDataUtil.getDiferencaEmSemanas(dum, atendimentoProfissional.getDataHorarioFim());
			faiChildTransp.setIdadeGestacional(idadeGestacional);
		}
	
		
		// The pre-natal row is looked up with the care id as its key. A missing row does not fail
		// the export; it only records a count metric and leaves stGravidezPlanejada unset.
		if(atendimentoProfissional.getTipoAtendimentoProfissional().getId().equals(TipoAtendimentoProfissionalEnum.PRE_NATAL.getId())){
			AtendimentoProfissionalPreNatal preNatal = em.find(AtendimentoProfissionalPreNatal.class, atendProfId);
			if(preNatal != null){
				faiChildTransp.setStGravidezPlanejada(preNatal.getGravidezPlanejada());
			} else {
				instrumentationService.executeCountMeasuring("Envio Dados: Atendimento profissional de pr\u00e9-natal sem registro correspondente na TB_ATEND_PROF_PRE_NATAL");
			}
		}
		
		faiChildTransp.setMedicamentos(receitaService.getMedicamentosTransport(atendimentoProfissional.getId()));
		// se frequencia.tipo = dose_por_intervalo de tempo entao nao deve-se informar doseFrequenciaQuantidade e doseFrequenciaUnidadeMedida
		for(MedicamentoTransport medicamentoTransport : faiChildTransp.getMedicamentos()){
			// Comparing from the enum side means a null frequency type just keeps the quantity and
			// unit.
			if(TipoFrequenciaDbEnum.INTERVALO.getId().equals(medicamentoTransport.getDoseFrequenciaTipo())){
				medicamentoTransport.setDoseFrequenciaQuantidade(null);
				medicamentoTransport.setDoseFrequenciaUnidadeMedida(null);
			}
		}
		// Starts from the care's own conduct ids in a mutable list, so referral conducts can be
		// appended below.
		List<Long> condutas = getCondutas(atendimentoProfissional.getConduta());
		List<EncaminhamentoExternoTransport> encaminhamentoTransports = new ArrayList<>();
		
		if(atendimentoProfissional.getEncaminhamentos() != null && !atendimentoProfissional.getEncaminhamentos().isEmpty()){
			for(Encaminhamento encaminhamento : atendimentoProfissional.getEncaminhamentos()){
				
				// Each referral whose specialty has a conduct adds that conduct's referral type
				// id, unless it is already present. For example, conducts [1, 2] plus two
				// referrals of type 5 give [1, 2, 5].
				if(encaminhamento.getEspecialidadeSisreg().getCdsConduta() != null && !condutas.contains(encaminhamento.getEspecialidadeSisreg().getCdsConduta().getTipoEncaminhamento().getId()))
					condutas.add(encaminhamento.getEspecialidadeSisreg().getCdsConduta().getTipoEncaminhamento().getId());
					
				
				// Every referral yields one transport, whether or not it added a conduct. The CIAP
				// and CID-10 hypotheses are optional, while the specialty and risk classification
				// ids are required and converted to Long.
				encaminhamentoTransports.add(EncaminhamentoExternoTransport.builder()
						.especialidade(Long.valueOf(encaminhamento.getEspecialidadeSisreg().getId()))
						.hipoteseDiagnosticoCiap2(encaminhamento.getHipoteseDiagnosticoCiap() != null ? encaminhamento.getHipoteseDiagnosticoCiap().getCodigoCiap() : null)
						.hipoteseDiagnosticoCid10(encaminhamento.getHipoteseDiagnosticoCid10() !=  null ? encaminhamento.getHipoteseDiagnosticoCid10().getCodigoCid10() : null)
						.classificacaoRisco(Long.valueOf(encaminhamento.getClassificacaoRiscoEncaminhamento().getId())).build());
			}
		}
	
		faiChildTransp.setEncaminhamentos(encaminhamentoTransports);
		faiChildTransp.setCondutas(condutas);
		
		// When the care has no exam results, resultadosExames stays unset. When results exist but
		// none has a specific detail, an empty list is set.
		if(atendimentoProfissional.getExamesResultados() != null && !atendimentoProfissional.getExamesResultados().isEmpty()){
			List<ResultadosExameTransport> exameTransports = new ArrayList<>();
			for(ExameRequisitado exameRequisitado : atendimentoProfissional.getExamesResultados()){
								
				if(exameRequisitado.getProcedimentoExameDetalheEspecifico() != null){
					exameTransports.add(ResultadosExameTransport.builder()
							.exame(exameRequisitado.getProcedimento().getCodigoMS())
							.dataSolicitacao(exameRequisitado.getDataSolicitacao())
							.dataRealizacao(exameRequisitado.getDataRealizacao())
							.dataResultado(exameRequisitado.getDataResultado())
							.resultadoExame(ExameToTransportUtils.extractExameResultadoEspecifico(exameRequisitado, exameResultadoService))
							.build());
				}
			}
			faiChildTransp.setResultadosExames(exameTransports);	
		}
		// The start and end times are copied unchanged; the end time is the same one used for
		// gestational age above.
		faiChildTransp.setDataHoraInicialAtendimento(atendimentoProfissional.getDataHorarioInicio());
		faiChildTransp.setDataHoraFinalAtendimento(atendimentoProfissional.getDataHorarioFim());
		// Null when no RNDS send record exists for this care's uuid.
		faiChildTransp.setUuidRnds(getUuidRnds(atendimentoProfissional.getUuid()));
		
		// ficouEmObservacao is true only when a finalizing lotação is found. An observation whose
		// finalizer does not resolve to a lotação counts as not observed.
		Lotacao finalizador = this.getLotacaoFinalizadoraObservacao(atendimentoProfissional.getId());
		boolean isFinalizadorNotNull = finalizador != null;
		faiChildTransp.setFicouEmObservacao(isFinalizadorNotNull);
		if (isFinalizadorNotNull) {
			faiChildTransp.setFinalizadorObservacao(createLotacaoHeaderTransportForFinalizadorObservacao(finalizador));
		}

		childList.add(faiChildTransp);
		transport.setAtendimentosIndividuais(childList);
		return transport;
	}

	/**
	 * Copies the finalizer's unit CNES, professional CNS and CBO 2002 code; these three links must
	 * be non-null. The team is optional, and INE stays unset without one.
	 */
	private LotacaoHeaderTransport createLotacaoHeaderTransportForFinalizadorObservacao(Lotacao lotacaoJpa) {
		LotacaoHeaderTransport lotacaoForm = new LotacaoHeaderTransport();
		lotacaoForm.setCnes(lotacaoJpa.getUnidadeSaude().getCnes());
		lotacaoForm.setProfissionalCNS(lotacaoJpa.getProfissional().getCns());
		lotacaoForm.setCboCodigo_2002(lotacaoJpa.getCbo().getCbo2002());
		Equipe equipe = lotacaoJpa.getEquipe();
		if(equipe != null) {
			lotacaoForm.setIne(equipe.getIne());
		}
		
		return lotacaoForm;
	}

	/**
	 * Finds the RNDS id recorded for this care uuid with type ATENDIMENTO_INDIVIDUAL. It returns
	 * null when no record exists and throws if several match.
	 */
	private String getUuidRnds(String uuidAtendimento) {
		return new JPAQuery(em).from(QEnvioRnds.envioRnds)
       			.where(QEnvioRnds.envioRnds.coUnicoAtendProf.eq(uuidAtendimento)
       			.and(QEnvioRnds.envioRnds.tipoRegistro.eq(TipoRegistroRndsEnum.ATENDIMENTO_INDIVIDUAL)))
       			.uniqueResult(QEnvioRnds.envioRnds.idUnicoRnds);
	}

	
	/**
	 * Merges requested and evaluated exam codes into one entry per code. For example, requested A,
	 * B and evaluated B, C give A[SOLICITADO], B[SOLICITADO, AVALIADO] and C[AVALIADO]. Because a
	 * HashMap is used, the output order is unspecified.
	 */
	private void marqueExamesAtendimentoIndividual(V600FichaAtendimentoIndividualChildTransport aba,
			AtendimentoProfissional atendimentoProfissional) {
		Map<String, OutrosSiaTransport> sias = new HashMap<>();
		
		List<String> codsExame = getExames(true, atendimentoProfissional.getId());
		for(String exame : codsExame){
			OutrosSiaTransport outroSia = new OutrosSiaTransport();
			outroSia.setCodigoExame(exame);
			outroSia.getSolicitadoAvaliado().add(StatusExameDbEnum.SOLICITADO.getId());
			// If a requested code repeats, the later put replaces the earlier entry, so the code
			// still appears once.
			sias.put(exame, outroSia);
		}
		
		codsExame = getExames(false, atendimentoProfissional.getId());
		for(String exame : codsExame){
			// Codes already requested get AVALIADO added to their existing entry instead of
			// getting a second entry.
			if(sias.containsKey(exame)){
				OutrosSiaTransport siaTransport = sias.get(exame);
				siaTransport.getSolicitadoAvaliado().add(StatusExameDbEnum.AVALIADO.getId());
			} else {
				OutrosSiaTransport outroSia = new OutrosSiaTransport();
				outroSia.setCodigoExame(exame);
				outroSia.getSolicitadoAvaliado().add(StatusExameDbEnum.AVALIADO.getId());
				sias.put(exame, outroSia);
			}
		}
		
		aba.setExame(new ArrayList<>(sias.values()));
	}
	
	/**
	 * With solicitado true, it selects exams requested in this care that belong to a requisition.
	 * With false, it selects exams whose result was recorded in this care. The inner join to the
	 * procedure drops exams without one, and the returned MS codes may repeat.
	 */
	private List<String> getExames(boolean solicitado, Long atendProfId) {
		final JPAQuery qry = new JPAQuery(em);
		final QExameRequisitado exameRequisitado = QExameRequisitado.exameRequisitado;
		final QProcedimento procedimento = QProcedimento.procedimento;
		
		BooleanExpression where = null;
		if (solicitado) {
			where = exameRequisitado.atendimentoProfissionalSolicitacao().id.eq(atendProfId)
				.and(exameRequisitado.requisicaoExame().isNotNull());
		} else {
			where = exameRequisitado.atendimentoProfissionalResultado().id.eq(atendProfId);
		}
		qry.from(exameRequisitado).join(exameRequisitado.procedimento(), procedimento).where(where);
		
		return qry.list(procedimento.codigoMS);
	}

	/**
	 * Reads a numeric antecedent item and returns null when there is no history, no item of that
	 * type, or only blank text. For example, "3" gives 3, while non-numeric text such as "3a"
	 * makes Integer.valueOf throw NumberFormatException.
	 */
	private Integer getValorAntecedenteItem(AntecedenteHistorico antecedente, AntecedenteTipoItemDbEnum tipo) {
		if (antecedente != null) {
			AntecedenteItem item = AntecedenteHistoricoHelper.get(antecedente.getItens(), tipo);
			if (item != null && StringUtils.isNotBlank(item.getValorString())) {
				return Integer.valueOf(item
								.getValorString());
			}
		}
		return null;
	}

	/**
	 * The set must be non-null. The result is a new mutable list so the caller can append referral
	 * conduct types to it.
	 */
	private List<Long> getCondutas(Set<CdsConduta> condutasAtendimento) {
		List<Long> tiposCondutas = new ArrayList<Long>();
		for(CdsConduta conduta : condutasAtendimento){
			tiposCondutas.add(Long.valueOf(conduta.getId()));
		}
		return tiposCondutas;
	}
	
	/**
	 * True when a professional-observation row whose id equals the care id exists and joins to its
	 * observation.
	 */
	private Boolean getFicouEmObservacao(Long atendProfId) {
		return new JPAQuery(em)
					.from(QAtendProfissionalObservacao.atendProfissionalObservacao)
					.join(QAtendimentoObservacao.atendimentoObservacao)
					.on(QAtendProfissionalObservacao.atendProfissionalObservacao.atendimentoObservacao().id.eq(QAtendimentoObservacao.atendimentoObservacao.id))
					.where(QAtendProfissionalObservacao.atendProfissionalObservacao.id.eq(atendProfId))
					.uniqueResult(QAtendProfissionalObservacao.atendProfissionalObservacao) != null;
	}
	
	/**
	 * Goes from the professional-observation row with the care's id, through its observation and
	 * the finalizing care, to that care's lotação. The joins to unit, professional, CBO and team
	 * do not change the selected value. singleResult gives the first row or null, and it also
	 * gives null when the finalizer or its lotação does not resolve.
	 */
	private Lotacao getLotacaoFinalizadoraObservacao(Long atendProfId) {
		// A separately named alias lets the finalizing care join as its own entity reference.
		QAtendimentoProfissional atendProf = new QAtendimentoProfissional("atendProf");
		
		return new JPAQuery(em)
				.from(QAtendProfissionalObservacao.atendProfissionalObservacao)
				.leftJoin(QAtendimentoObservacao.atendimentoObservacao)
				.on(QAtendimentoObservacao.atendimentoObservacao.id.eq(QAtendProfissionalObservacao.atendProfissionalObservacao.atendimentoObservacaoId))
				.leftJoin(atendProf)
				.on(QAtendimentoObservacao.atendimentoObservacao.atendProfFinalizadorId.eq(atendProf.id))
				.leftJoin(QLotacao.lotacao)
				.on(atendProf.lotacaoId.eq(QLotacao.lotacao.id))
				.leftJoin(QUnidadeSaude.unidadeSaude)
				.on(QUnidadeSaude.unidadeSaude.id.eq(QLotacao.lotacao.unidadeSaudeId))
				.leftJoin(QProfissional.profissional)
				.on(QProfissional.profissional.id.eq(QLotacao.lotacao.profissionalId))
				.leftJoin(QCbo.cbo)
				.on(QCbo.cbo.id.eq(QLotacao.lotacao.cboId))
				.leftJoin(QEquipe.equipe)
				.on(QEquipe.equipe.id.eq(QLotacao.lotacao.equipeId))
				.where(QAtendProfissionalObservacao.atendProfissionalObservacao.id.eq(atendProfId))
				.singleResult(QLotacao.lotacao);
	}

	

}
