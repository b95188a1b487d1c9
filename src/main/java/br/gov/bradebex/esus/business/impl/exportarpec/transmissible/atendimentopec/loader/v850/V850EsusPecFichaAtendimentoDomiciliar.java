/*
 * Builds the outgoing home-care visit form for one professional attendance, and separately reads
 * the Android device data recorded with that visit. getAtendimentoDomiciliar first looks up the
 * home-care record linked to the attendance, then has generateChild fill a single child from the
 * citizen, the attendance and that record. The child's content comes from three places: the loaded
 * entities, a further query for the health situations, and the injected problem loader. Both
 * public methods repeat the same lookup through the shared DAO, and no state is kept between calls
 * beyond the two injected collaborators.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v850;

import br.gov.braretro.common.utils.date.EsusDataUtil;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.ProblemaCondicaoTransportLoader;
import br.gov.bradebex.esus.cds.common.api.enums.common.CdsTurnoDbEnum;
import br.gov.bradebex.esus.cds.transport.dto.atendimentodomiciliar.FichaAtendimentoDomiciliarChildTransport;
import br.gov.bradebex.esus.cds.transport.dto.atendimentodomiciliar.FichaAtendimentoDomiciliarMasterTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.ProblemaCondicaoTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.VariasLotacoesHeaderTransport;
import br.gov.bradebex.esus.cds.vcurrent.transport.dto.pec.AtendimentoDomiciliarAndroidInfoTransport;
import br.gov.bradebex.esus.helper.SexoByIdentidadeGeneroHelper;
import br.gov.bradebex.esus.model.atencaodomiciliar.AtendimentoProfissionalAtencaoDomiciliar;
import br.gov.bradebex.esus.model.atencaodomiciliar.q4.QAtencaoDomiciliarQuestao;
import br.gov.bradebex.esus.model.atencaodomiciliar.q4.QAtencaoDomiciliarResposta;
import br.gov.bradebex.esus.model.atencaodomiciliar.q4.QAtendimentoProfissionalAtencaoDomiciliar;
import br.gov.bradebex.esus.model.res.AtendimentoProcedimento;
import br.gov.bradebex.esus.model.res.AtendimentoProfissional;
import br.gov.bradebex.esus.model.res.ProblemaEvolucao;
import br.gov.bradebex.esus.model.res.enums.AtencaoDomiciliarModalidadeDbEnum;
import br.gov.bradebex.esus.model.res.enums.TipoAtendimentoDbEnum;
import br.ufsc.bridge.pec.data.DAO;
import br.ufsc.bridge.pec.model.cidadao.Cidadao;
import br.ufsc.bridge.pec.model.enums.CdsOrigemEnum;

import com.querydsl.jpa.impl.JPAQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class V850EsusPecFichaAtendimentoDomiciliar {
	
	/**
	 * Supplies the QueryDSL query factory used by every database query in this class.
	 */
	private final DAO dao;
	private final ProblemaCondicaoTransportLoader problemaCondicaoTransportLoader;
	
	/**
	 * The header is passed through unchanged and the form reuses the attendance uuid. The origin
	 * is fixed to PEC, and the result always carries a list holding exactly one child.
	 */
	public FichaAtendimentoDomiciliarMasterTransport getAtendimentoDomiciliar(final AtendimentoProfissional atendimentoProfissional, final Cidadao cidadao, VariasLotacoesHeaderTransport variasLotacoesHeaderTransport) {

		// fetchOne returns null when no home-care row matches and fails when more than one does,
		// so at most one home-care record per attendance is expected.
		final AtendimentoProfissionalAtencaoDomiciliar adEntity = getAtendimentoAdByAtendProfId(atendimentoProfissional.getId());

		FichaAtendimentoDomiciliarMasterTransport transport = new FichaAtendimentoDomiciliarMasterTransport();
		
		transport.setHeaderTransport(variasLotacoesHeaderTransport);
		transport.setUuidFicha(atendimentoProfissional.getUuid());
		transport.setTpCdsOrigem(CdsOrigemEnum.PEC.getId());

		List<FichaAtendimentoDomiciliarChildTransport> childList = new ArrayList<>();
		FichaAtendimentoDomiciliarChildTransport child = generateChild(cidadao, atendimentoProfissional, adEntity);
		childList.add(child);

		transport.setAtendimentosDomiciliares(childList);
		return transport;
	}

	private FichaAtendimentoDomiciliarChildTransport generateChild(Cidadao cidadao, AtendimentoProfissional atendimentoProfissional, AtendimentoProfissionalAtencaoDomiciliar atendimentoProfissionalAtencaoDomiciliar) {
		
		FichaAtendimentoDomiciliarChildTransport child = new FichaAtendimentoDomiciliarChildTransport();

		child.setCnsCidadao(cidadao.getCns());
		child.setCpfCidadao(cidadao.getCpf());

		child.setStCidadaoNaoPossuiCpf(cidadao.getStNaoPossuiCpf());
		if (cidadao.getJustificativaNaoPossuiCpf() != null)
			child.setJustificativaCidadaoNaoPossuiCpf(cidadao.getJustificativaNaoPossuiCpf().getId());

		child.setDataNascimento(EsusDataUtil.getMiddayDate(cidadao.getDataNascimento()));

		// The exported sex id is derived from both the recorded sex and the gender identity, not
		// from the sex field alone.
		child.setSexo(SexoByIdentidadeGeneroHelper.getSexoId(cidadao.getSexo(), cidadao.getIdentidadeGeneroDbEnum()));

		child.setLocalAtendimento(atendimentoProfissional.getAtendimento().getLocalAtendimento().getId());

		//TURNO
		CdsTurnoDbEnum turno = CdsTurnoDbEnum.getTurnoByHora(atendimentoProfissional.getDataHorarioInicio());
		// When the start time maps to no shift, the turno field is left unset instead of failing.
		if (turno != null)
			child.setTurno(turno.getId());

		//TIPO DE ATENDIMENTO
		if (atendimentoProfissional.getTipoAtendimento() != null) {
			// The attendance type id is resolved to its enum and back, so only ids the enum knows
			// are exported.
			TipoAtendimentoDbEnum tipoAtendimentoDbEnum = TipoAtendimentoDbEnum.getEnumById(atendimentoProfissional.getTipoAtendimento().getId());
			child.setTipoAtendimento(tipoAtendimentoDbEnum.getId());
		}

		//MODALIDADE/ VISITA
		if(atendimentoProfissionalAtencaoDomiciliar.getModalidade() != null){
			// Não integrar modalidade pós-óbito
			AtencaoDomiciliarModalidadeDbEnum modalidadeEnum = AtencaoDomiciliarModalidadeDbEnum.getEnumById(atendimentoProfissionalAtencaoDomiciliar.getModalidade().getId());
			// The post-death modality is written as an explicit null, and every other modality is
			// sent with its raw id. A null modality leaves the field untouched.
			if (modalidadeEnum == AtencaoDomiciliarModalidadeDbEnum.POS_OBITO) {
				child.setAtencaoDomiciliarModalidade(null);
			} else {
				child.setAtencaoDomiciliarModalidade(atendimentoProfissionalAtencaoDomiciliar.getModalidade().getId());
			}
		}
		
		//SITUAÇÕES DE SAÚDE PRESENTES
		if(atendimentoProfissionalAtencaoDomiciliar.getQuestoesAD() != null){
			// The loaded questions collection only acts as a null guard. The values themselves
			// come from a fresh query by the home-care record id.
			child.setCondicoesAvaliadas(getSituacoesPresentes(atendimentoProfissionalAtencaoDomiciliar.getId()));
		}
		
		//PROCEDIMENTOS
		if (atendimentoProfissional.getProcedimentos() != null)
			mountProcedimentos(child, atendimentoProfissional.getProcedimentos());

		if(atendimentoProfissionalAtencaoDomiciliar.getDestino() != null) {
			child.setCondutaDesfecho(atendimentoProfissionalAtencaoDomiciliar.getDestino().getId());
		}

		// The ids of this attendance's problem evolutions are collected, in their collection
		// order, and sent with the record and attendance ids to the problem loader.
		List<Long> problemasEvolucoesIds = atendimentoProfissional.getProblemaEvolucoes().stream()
				.map(ProblemaEvolucao::getId).collect(Collectors.toList());

		final List<ProblemaCondicaoTransport> problemasCondicoes = problemaCondicaoTransportLoader.getProblemasCondicoesTransport(
				atendimentoProfissional.getAtendimento().getProntuarioId(), 
				atendimentoProfissional.getId(), 
				problemasEvolucoesIds);
		
		// An empty result leaves problemasCondicoes unset rather than setting an empty list.
		if (!problemasCondicoes.isEmpty()) {
			child.setProblemasCondicoes(problemasCondicoes);
		}
		
		return child;
	}
	
	/**
	 * The subquery joins this attendance's answers to every question row sharing the answered
	 * question's unique code, grouping by that code to keep the highest question id. The outer
	 * query returns situacaoPresente of those rows whose status is 1. For example, if code X has
	 * question rows 4 and 9 and was answered, only row 9 counts, and if row 9 has another status,
	 * nothing is returned for X.
	 */
	private List<Long> getSituacoesPresentes(Long idAtendProfAd){
		QAtencaoDomiciliarQuestao subQuestao = new QAtencaoDomiciliarQuestao("subQuestao");
		JPAQuery<Long> idQuestaoMaxSubQuery = 
				dao.queryFactory()
				.select(subQuestao.id.max())
				.from(subQuestao, QAtencaoDomiciliarResposta.atencaoDomiciliarResposta)
				.where(subQuestao.coUnicoAdQuestao.eq(QAtencaoDomiciliarResposta.atencaoDomiciliarResposta.coUnicoAdQuestao))
				.where(QAtencaoDomiciliarResposta.atencaoDomiciliarResposta.atendimentoProfissionalAD().id.eq(idAtendProfAd))
				.groupBy(subQuestao.coUnicoAdQuestao);
		
		return dao.queryFactory().select(QAtencaoDomiciliarQuestao.atencaoDomiciliarQuestao.situacaoPresente)
				.from(QAtencaoDomiciliarQuestao.atencaoDomiciliarQuestao)
				.where(QAtencaoDomiciliarQuestao.atencaoDomiciliarQuestao.id.in(idQuestaoMaxSubQuery))
				.where(QAtencaoDomiciliarQuestao.atencaoDomiciliarQuestao.status.eq(1L)).fetch();
	}
	

	/**
	 * Maps each procedure to its MS code in list order and keeps duplicates. An empty input sets
	 * an empty list, not null.
	 */
	private void mountProcedimentos(FichaAtendimentoDomiciliarChildTransport aba, List<AtendimentoProcedimento> atendimentoProcedimentos) {

		List<String> procedimentos = new ArrayList<>();

		for (AtendimentoProcedimento atendimentoProcedimento : atendimentoProcedimentos) {
			procedimentos.add(atendimentoProcedimento.getProcedimento().getCodigoMS());
		}
		aba.setProcedimentos(procedimentos);

	}
	

	private AtendimentoProfissionalAtencaoDomiciliar getAtendimentoAdByAtendProfId(Long atendimentoProfissionalId) {
		return dao.queryFactory()
				.select(QAtendimentoProfissionalAtencaoDomiciliar.atendimentoProfissionalAtencaoDomiciliar)
				.from(QAtendimentoProfissionalAtencaoDomiciliar.atendimentoProfissionalAtencaoDomiciliar)
				.where(QAtendimentoProfissionalAtencaoDomiciliar.atendimentoProfissionalAtencaoDomiciliar.atendimentoProfissional().id.eq(atendimentoProfissionalId))
				.fetchOne();
	}
	
	/**
	 * Copies the device manufacturer, model and app serial number from the home-care record. This
	 * runs its own lookup instead of reusing the one from getAtendimentoDomiciliar.
	 */
	public AtendimentoDomiciliarAndroidInfoTransport getAdInfoAndroid(AtendimentoProfissional atendimentoProfissionalJPA) {

		final AtendimentoProfissionalAtencaoDomiciliar adEntity = getAtendimentoAdByAtendProfId(atendimentoProfissionalJPA.getId());
		
		final AtendimentoDomiciliarAndroidInfoTransport adAndroid = new AtendimentoDomiciliarAndroidInfoTransport();
		
		adAndroid.setFabricanteDispositivo(adEntity.getFabricanteDispositivo());
		adAndroid.setModeloDispositivo(adEntity.getModeloDispositivo());
		adAndroid.setNumeroSerialAplicativo(adEntity.getNumeroSerialAplicativo());
				
		return adAndroid;
	}
	
	

	/**
	 * Both collaborators are supplied by Spring through this constructor, because the class is a
	 * component.
	 */
	public V850EsusPecFichaAtendimentoDomiciliar(final DAO dao, final ProblemaCondicaoTransportLoader problemaCondicaoTransportLoader){
		this.dao = dao;
		this.problemaCondicaoTransportLoader = problemaCondicaoTransportLoader;
	}

}
