/*
 * Builds the export record for one professional attendance, looked up by its id, and can serialize
 * it to Thrift binary. getThrift calls getTransport, converts the result with the V860 converter,
 * validates it and serializes it. getTransport loads the attendance chain and the citizen, runs
 * several existence queries, and fills a base transport with a header and citizen data. It then
 * picks exactly one branch by attendance type to attach the matching sheets, collecting RNDS
 * record types along the way. After the branch it reports those types and adds the food
 * consumption sheet when one is recorded.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v850;

import br.gov.braretro.common.utils.ThriftSerialize;
import br.gov.braretro.common.utils.date.EsusDataUtil;
import br.gov.bradebex.esus.CidadaoService;
import br.gov.bradebex.esus.atendimento.prenatal.TipoPreNatal;
import br.gov.bradebex.esus.atendimento.puericultura.PuericulturaGestacaoCiapCidEnum;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v870.V870EsusPecFichaAvaliacaoElegibilidade;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v720.V720EsusPecFichaAtendimentoIndividual;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v710.V710EsusPecFichaAtendimentoOdonto;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v840.V840EsusPecFichaComplementarZikaMicrocefalia;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v840.V840EsusPecFichaConsumoAlimentar;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v620.V620EsusPecFichaProcedimento;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v840.V840EsusPecFichaVacinacao;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.common.LotacaoHeaderTransportServiceImpl;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.common.RndsTransportService;
import br.gov.bradebex.esus.cds.transport.dto.common.UnicaLotacaoHeaderTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.VariasLotacoesHeaderTransport;
import br.gov.bradebex.esus.cds.transport.generated.thrift.pec.EsusPecAtendimentoThrift;
import br.gov.bradebex.esus.cds.v860.common.api.generated.converter.V860EsusPecAtendimentoTransport2Thrift;
import br.gov.bradebex.esus.cds.v860.transport.dto.pec.V860EsusPecAtendimentoTransport;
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
public class V850EsusPecAtendimentoEntity2ThriftConvertibleImpl {

	private static final Logger log = LoggerFactory.getLogger(V850EsusPecAtendimentoEntity2ThriftConvertibleImpl.class);

    /**
     * Set que define quais os possiveis CBO para preenchimento da Ficha de Atendimento Odontologico
     */
    private final Set<String> CBOS_TECNICOS_ODONTO = Sets.newHashSet("322405", "322415", "322425", "322430");
    /**
     * Attendance type ids that send an attendance to the procedures branch of getTransport.
     * contains works here because Long compares by value, so OBSERVACAO matches whatever Long
     * instance the entity returns.
     */
    private final List<Long> TIPO_ATEND_PROF_CARACTERIZA_ATENDIMENTO_PROCEDIMENTOS = Arrays.asList(
            TipoAtendimentoProfissionalEnum.ATENDIMENTO_PROCEDIMENTO.getId(),
            TipoAtendimentoProfissionalEnum.OBSERVACAO.getId());

    private final DAO dao;
    private final LotacaoHeaderTransportServiceImpl lotacaoHeaderTransportService;
    private final CidadaoService cidadaoService;
    private final CboServiceImpl cboService;
    private final RndsTransportService rndsTransportService;
    
    private final V720EsusPecFichaAtendimentoIndividual atendIndividual;
    private final V710EsusPecFichaAtendimentoOdonto atendOdonto;
    private final V850EsusPecFichaAtendimentoDomiciliar atendDomiciliar;
    private final V620EsusPecFichaProcedimento atendProced;
    private final V840EsusPecFichaVacinacao atendVacinacao;
    private final V840EsusPecFichaConsumoAlimentar atendConsumoAlimentar;
    /**
     * Not final, so the constructor generated from the final fields does not set it. init assigns
     * it, and it stays null until that runs.
     */
    private V870EsusPecFichaAvaliacaoElegibilidade avaliacaoElegibilidade;
    private V840EsusPecFichaComplementarZikaMicrocefalia zikaMicrocefalia;

    /**
     * Runs after constructor injection, so the dao is already set when the two sheet builders are
     * created. getTransport depends on both of them being non-null.
     */
    @PostConstruct
    protected void init(){
        this.avaliacaoElegibilidade = new V870EsusPecFichaAvaliacaoElegibilidade(this.dao);
        this.zikaMicrocefalia = new V840EsusPecFichaComplementarZikaMicrocefalia(this.dao);
    }
    
    
	/**
	 * validate checks the required Thrift fields before serialization, so an incomplete transport
	 * throws here instead of producing bytes.
	 */
	public byte[] getThrift(Long idDado) throws Exception {
    	V860EsusPecAtendimentoTransport transport = getTransport(idDado);
    	EsusPecAtendimentoThrift thrift = new V860EsusPecAtendimentoTransport2Thrift().convert(transport);
        thrift.validate();
        return ThriftSerialize.serializeBinaryProtocol(thrift);
	}
	
	
	/**
	 * idDado is the id of an AtendimentoProfissional. Its parent Atendimento is loaded by id, then
	 * the Prontuario, then the citizen whose id that Prontuario holds.
	 */
	public V860EsusPecAtendimentoTransport getTransport(Long idDado) throws Exception {
		AtendimentoProfissional atendimentoProfissionalJPA = dao.find(AtendimentoProfissional.class, idDado);
		Atendimento atendimentoJPA = dao.find(Atendimento.class, atendimentoProfissionalJPA.getAtendimento().getId());
		Prontuario prontuarioJPA = dao.find(Prontuario.class, atendimentoJPA.getProntuario().getId());
		// May be null, because getCidadao only logs a missing citizen. The base transport then has
		// no citizen fields, and the domiciliary and eligibility branches throw.
		Cidadao cidadaoJPA = getCidadao(prontuarioJPA.getCidadaoId());

		// Matches exam requests whose result attendance is this one and that carry a specific exam
		// detail. Only whether such a request exists is used.
		JPAQuery<?> exameRequisitadoQuery = dao.queryFactory().from(QExameRequisitado.exameRequisitado)
				.where(QExameRequisitado.exameRequisitado.atendimentoProfissionalResultado().id.eq(idDado)
						.and(QExameRequisitado.exameRequisitado.procedimentoExameDetalheEspecifico().isNotNull()));
		boolean temExameEspecifico = QueryDslUtils.wrap(exameRequisitadoQuery).exists();

		// Matches CIAP/CID evaluations in this attendance coded with the CID10 microcephaly id.
		JPAQuery<?> queryMicrocefalia = dao.queryFactory().from(QEvolucaoAvaliacaoCiapCid.evolucaoAvaliacaoCiapCid)
				.where(QEvolucaoAvaliacaoCiapCid.evolucaoAvaliacaoCiapCid.atendimentoProfissional().id.eq(idDado).and(
						QEvolucaoAvaliacaoCiapCid.evolucaoAvaliacaoCiapCid.cid10().id.eq(PuericulturaGestacaoCiapCidEnum.CID10_MICROCEFALIA)));

		boolean temCidMicrocefalia = QueryDslUtils.wrap(queryMicrocefalia).exists();

		// Built before the branching, so the header, citizen data and uuids are present whatever
		// sheets are added later.
		V860EsusPecAtendimentoTransport transport = getESUSPECAtendimentoTransport(atendimentoProfissionalJPA, cidadaoJPA);

		Long tipoAtendProfId = atendimentoProfissionalJPA.getTipoAtendimentoProfissional().getId();
		boolean isObservacao = (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.OBSERVACAO.getId()));
		boolean isEscutaInicial = (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.ESCUTA_INICIAL.getId()));
		// Both lookups run for every attendance, even when the chosen branch never reads the
		// result.
		boolean isVacinaRegistrada = checkVacinaRegistrada(atendimentoProfissionalJPA.getId());
		Boolean isConsumoAlimentarRegistrado = checkFichaConsumoAlimentarRegistrado(atendimentoProfissionalJPA.getId());
		Lotacao lotacao = atendimentoProfissionalJPA.getLotacao();
		String cbo2002 = lotacao.getCbo().getCbo2002();
		Boolean isMedicoOdonto = cboService.verificarCboMedicoOdontologico(cbo2002);
		Boolean isCboEnsinoSuperior = cboService.verificarCboEnsinoSuperior(cbo2002);
		// CBO tecnico <> medico de odontologia
		boolean isEscutaInicialOdonto = (isMedicoOdonto || CBOS_TECNICOS_ODONTO.contains(cbo2002)) && isEscutaInicial;
		// Both conditions are needed. A microcephaly CID recorded without a specific exam request
		// does not produce the zika/microcephaly sheet.
		boolean isMicrocefalia = temExameEspecifico && temCidMicrocefalia;
		// Collects the RNDS record types the chosen branch produced. It is passed on even when
		// empty, for example after the domiciliary branch.
		Set<TipoRegistroRndsEnum> tipoRegistroRndsSet = new HashSet<TipoRegistroRndsEnum>();
		// Odonto = ATENDIMENTO_ODONTOLOGICO || (ESCUTA_INICIAL + CBO medico odontologico ou tecnico de odontologia)
		if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.ATENDIMENTO_ODONTOLOGICO.getId()) || isEscutaInicialOdonto) { 
			// The dental sheet takes the multi-lotacao header, while vaccination below takes the
			// single-lotacao header.
			VariasLotacoesHeaderTransport variasLotacoesHeaderTransport = lotacaoHeaderTransportService.getVariasLotacoesHeaderTransport(atendimentoProfissionalJPA);
			transport.setFichaAtendimentoOdontologico(atendOdonto.getAtendimentoOdontologico(atendimentoProfissionalJPA, cidadaoJPA, isEscutaInicialOdonto, variasLotacoesHeaderTransport));
			tipoRegistroRndsSet.add(TipoRegistroRndsEnum.PRESCRICAO_MEDICAMENTO);
			// In the dental branch, vaccination is the only extra sheet. Procedures and the
			// individual sheet are never added here.
			if (isVacinaRegistrada) {
				UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = lotacaoHeaderTransportService.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
				transport.setFichaVacinacao(atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA, cidadaoJPA, unicaLotacaoHeaderTransport));
				tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
			}
		} else if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.ATENDIMENTO_DOMICILIAR.getId())) {
			// AD
			checkCidadaoFichaAd(atendimentoProfissionalJPA, cidadaoJPA);
			// The citizen check above runs first, so a missing citizen aborts with an exception
			// before any sheet is attached.
			VariasLotacoesHeaderTransport variasLotacoesHeaderTransport = lotacaoHeaderTransportService.getVariasLotacoesHeaderTransport(atendimentoProfissionalJPA);
			transport.setFichaAtendimentoDomiciliar(atendDomiciliar.getAtendimentoDomiciliar(atendimentoProfissionalJPA, cidadaoJPA, variasLotacoesHeaderTransport));
			transport.setAdAndroid(atendDomiciliar.getAdInfoAndroid(atendimentoProfissionalJPA));
		} else if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.AVALIACAO_ELEGIBILIDADE.getId())) {
			// AVALIACAO ELEGIBILIDADE
			checkCidadaoFichaAd(atendimentoProfissionalJPA, cidadaoJPA);
			VariasLotacoesHeaderTransport variasLotacoesHeaderTransport = lotacaoHeaderTransportService.getVariasLotacoesHeaderTransport(atendimentoProfissionalJPA);
			// Uses the builder created in init. The Android AD info is still taken from the
			// domiciliary builder.
			transport.setFichaAvaliacaoElegibilidade(avaliacaoElegibilidade.getFichaAvaliacao(atendimentoProfissionalJPA, cidadaoJPA, variasLotacoesHeaderTransport));
			transport.setAdAndroid(atendDomiciliar.getAdInfoAndroid(atendimentoProfissionalJPA));
		} else if (TIPO_ATEND_PROF_CARACTERIZA_ATENDIMENTO_PROCEDIMENTOS.contains(tipoAtendProfId)) {
			// PROCEDIMENTOS / OBSERVACAO
			UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = lotacaoHeaderTransportService.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
			// The last argument is always TRUE in this branch, unlike the individual path, which
			// passes whether the individual sheet was omitted.
			transport.setFichaProcedimentos(atendProced.getProcedimentos(atendimentoProfissionalJPA, cidadaoJPA, unicaLotacaoHeaderTransport, Boolean.TRUE));
			if (isVacinaRegistrada) {
				transport.setFichaVacinacao(atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA, cidadaoJPA, unicaLotacaoHeaderTransport));
				tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
			}
		} else if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.VACINACAO.getId()) && atendimentoProfissionalJPA.getStRegistroHistorico()) {
			// VACINACAO RETROSPECTIVA
			if (isVacinaRegistrada) {
				UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = lotacaoHeaderTransportService.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
				transport.setFichaVacinacao(atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA, cidadaoJPA, unicaLotacaoHeaderTransport));
				tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
			}
		} else {
			// FICHA A
			gerarFichasAtendimentoIndividual(atendimentoProfissionalJPA, prontuarioJPA, cidadaoJPA, transport,
					tipoRegistroRndsSet, isEscutaInicial, isCboEnsinoSuperior, isObservacao, isVacinaRegistrada,
					isMicrocefalia);
		}
		// Called after every branch with the attendance uuid and the collected types.
		rndsTransportService.updateRegistroEnvioRnds(atendimentoProfissionalJPA.getUuid(), tipoRegistroRndsSet);
		// Checked apart from the branches, so any attendance type can carry the food consumption
		// sheet. Boolean.TRUE.equals treats null as false.
		if (Boolean.TRUE.equals(isConsumoAlimentarRegistrado)) {
			transport.setFichaConsumoAlimentar(atendConsumoAlimentar.getFichaConsumoAlimentar(atendimentoProfissionalJPA, atendimentoJPA, cidadaoJPA));
		}
		return transport;
	}

    
    
    
    
    
    
    

    /**
     * GERAR ATENDIMENTOS INDIVIDUAIS
     * 
     * Gera a ficha de atendimento individual e, conforme o caso, as fichas de procedimentos,
     * vacinacao e complementar zika/microcefalia.
     */
    private void gerarFichasAtendimentoIndividual(AtendimentoProfissional atendimentoProfissionalJPA,
			Prontuario prontuarioJPA, Cidadao cidadaoJPA, V860EsusPecAtendimentoTransport transport,
			Set<TipoRegistroRndsEnum> tipoRegistroRndsSet, boolean isEscutaInicial, boolean isCboEnsinoSuperior,
			boolean isObservacao, boolean isVacinaRegistrada, boolean isMicrocefalia) {
		// Example: escuta inicial by a CBO that is not higher-education gives false, so only the
		// procedures sheet is sent. Any type that is neither escuta inicial nor observation gives
		// true.
		boolean shouldSetFichaAtendimentoIndividual = (!isEscutaInicial && !isObservacao) ||
	            (isEscutaInicial && isCboEnsinoSuperior);
	    if (shouldSetFichaAtendimentoIndividual) {
	        VariasLotacoesHeaderTransport variasLotacoesHeaderTransport = lotacaoHeaderTransportService.getVariasLotacoesHeaderTransport(atendimentoProfissionalJPA);
	        // Pregnancy is evaluated only when the individual sheet is actually built, because it
	        // costs a nested query.
	        boolean temGravidez = getTemGravidez(prontuarioJPA.getId(), atendimentoProfissionalJPA.getId());
	        transport.setFichaAtendimentoIndividual(atendIndividual.getAtendimentoIndividual(atendimentoProfissionalJPA, cidadaoJPA, temGravidez, variasLotacoesHeaderTransport)); //Ficha A
	        // The individual sheet reports both the individual-attendance and the
	        // medication-prescription RNDS types.
	        tipoRegistroRndsSet.add(TipoRegistroRndsEnum.ATENDIMENTO_INDIVIDUAL);
	        tipoRegistroRndsSet.add(TipoRegistroRndsEnum.PRESCRICAO_MEDICAMENTO);
	    }
	
	    // The procedure codes are read once and reused as the input to the procedures sheet below.
	    List<String> cdsProcedimentos = atendProced.getProcedimentosCdsProcedimentos(atendimentoProfissionalJPA);
	    // Escuta inicial always yields a procedures sheet, even with an empty code list. Other
	    // types need at least one code.
	    if (isEscutaInicial || !cdsProcedimentos.isEmpty()) {
	        // Each sheet fetches its own single-lotacao header, so the header service is called
	        // once per sheet built.
	        UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = lotacaoHeaderTransportService.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
	        // Passa os procedimentos e o booleano para mapear o tipo_registro (sim ou não)
	        transport.setFichaProcedimentos(atendProced.getProcedimentos(atendimentoProfissionalJPA, cidadaoJPA,
	        		cdsProcedimentos, unicaLotacaoHeaderTransport, !shouldSetFichaAtendimentoIndividual));
	    }
	
	    // Vaccination is added independently of the individual and procedures decisions above.
	    if (isVacinaRegistrada) {
	        UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = lotacaoHeaderTransportService.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
	        transport.setFichaVacinacao(atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA, cidadaoJPA, unicaLotacaoHeaderTransport));
	        tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
	    }
	
	    // True only when both the specific exam request and the microcephaly CID were found in
	    // getTransport.
	    if(isMicrocefalia) {
	        UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport = lotacaoHeaderTransportService.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
	        transport.setFichaComplementarZikaMicrocefalia(zikaMicrocefalia.getFichaComplementarZikaMicrocefalia(atendimentoProfissionalJPA, cidadaoJPA, unicaLotacaoHeaderTransport));
	    }
	}

    
    
    
    
    
    
    /**
     * Throws a plain Exception carrying the attendance uuid. This aborts getTransport and reaches
     * the caller of getThrift.
     */
    private void checkCidadaoFichaAd(AtendimentoProfissional atendimentoProfissionalJPA, Cidadao cidadao) throws Exception {
        if(cidadao == null)
            throw new Exception("cidadao nulo - atendimento uuid: "+atendimentoProfissionalJPA.getUuid());
    }
    
    /**
     * The subquery takes the highest problem-evolution id among problems in this prontuario coded
     * CIAP W78. It only counts evolutions whose attendance id is not greater than idAtendProf. The
     * outer query then checks that this single evolution is ATIVO. Example: evolutions 10 (active)
     * and 15 (resolved) qualify, the max is 15, so the result is false. With no qualifying rows
     * the max is null, nothing matches, and the result is false.
     */
    private boolean getTemGravidez(Long idprontuarioJPA, Long idAtendProf) {
        final QProblemaEvolucao problemaEvol = QProblemaEvolucao.problemaEvolucao;
        final QProblema subProblema = new QProblema("subProblema");
        final QProblemaEvolucao subProblemaEvol = new QProblemaEvolucao("subProblemaEvol");
        final QCiap ciap = QCiap.ciap;

        // The two roots are paired through coUnicoProblema, not a mapped association, so this
        // equality acts as the join condition.
        final BooleanExpression where = subProblema.prontuario().id.eq(idprontuarioJPA)
            .and(subProblema.coUnicoProblema.eq(subProblemaEvol.coUnicoProblema))
            .and(ciap.codigoCiap.eq(TipoPreNatal.CIAP_W78))
            .and(subProblemaEvol.atendimentoProfissional().id.loe(idAtendProf));

        // Used as a scalar subquery in the eq below, so it must yield at most one value, which max
        // guarantees.
        JPAQuery<Long> maxIdProblemaEvolucao = dao.queryFactory()
            .select(subProblemaEvol.id.max())
            .from(subProblema, subProblemaEvol)
            .join(subProblema.ciap(), ciap)
            .where(where);

        final JPAQuery<?> query = dao.queryFactory()
            .from(problemaEvol)
            .where(problemaEvol.id.eq(maxIdProblemaEvolucao).and(problemaEvol.situacao.eq(SituacaoProblemaEnum.ATIVO)));

        return QueryDslUtils.wrap(query).exists();
    }
    
    /**
     * Only the single-lotacao header is set here. Branches that need the multi-lotacao header
     * fetch it themselves.
     */
    private V860EsusPecAtendimentoTransport getESUSPECAtendimentoTransport(AtendimentoProfissional atendimentoProfissionalJPA, Cidadao cidadao) {
        V860EsusPecAtendimentoTransport transport = new V860EsusPecAtendimentoTransport();
        UnicaLotacaoHeaderTransport lotacaoHeaderTransport = lotacaoHeaderTransportService.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
        transport.setHeader(lotacaoHeaderTransport);

        if (cidadao != null) {
            transport.setCnsCidadao(cidadao.getCns());
            transport.setCpfCidadao(cidadao.getCpf());
            // The birth date is normalized to midday by EsusDataUtil before it is stored.
            transport.setDtNascimentoCidadao(EsusDataUtil.getMiddayDate(cidadao.getDataNascimento()));
            transport.setNomeCidadao(cidadao.getNome());
            // Sex is derived from both the recorded sex and the gender identity.
            transport.setSexoCidadao(SexoByIdentidadeGeneroHelper.getSexoId(cidadao.getSexo(), cidadao.getIdentidadeGeneroDbEnum()));

            // The IBGE code of the birthplace is left unset when no birthplace is recorded.
            if (cidadao.getLocalidadeNascimento() != null) {
                transport.setIbgeNascimento(cidadao.getLocalidadeNascimento().getIbge());
            }

            transport.setNomeMaeCidadao(cidadao.getNomeMae());
        }

        // Carries the uuid of the parent Atendimento, while the next line carries the uuid of the
        // professional attendance itself.
        transport.setUuidAtendimento(atendimentoProfissionalJPA.getAtendimento().getUuid());
        transport.setUuidAtendimentoProfissional(atendimentoProfissionalJPA.getUuid());
        if (atendimentoProfissionalJPA.getTipoAtendimentoProfissional() != null) {
            transport.setTipoAtendProfId(atendimentoProfissionalJPA.getTipoAtendimentoProfissional().getId());
        }

        return transport;
    }
    
    
    /**
     * Returns null instead of throwing, after logging the id. Each caller decides whether a
     * missing citizen is fatal.
     */
    private Cidadao getCidadao(Long id) {
        Cidadao cidadao = cidadaoService.getCidadaoById(id);
        if (cidadao == null) {
            log.error("Erro ao carregar o cidadao com id [" + id + "]");
            return null;
        }
        return cidadao;
    }
    
    /**
     * True when at least one vaccination row is linked to this professional attendance.
     */
    private boolean checkVacinaRegistrada(Long atendimentoId) {
        QVacinacao qVacinacao = QVacinacao.vacinacao;
        return QueryDslUtils.wrap(dao.queryFactory().select(qVacinacao.id)
        .from(qVacinacao)
        .where(qVacinacao.atendProf().id.eq(atendimentoId))).exists();
    }
    
    /**
     * True only when the attendance with this id exists and has a food consumption marker.
     */
    private Boolean checkFichaConsumoAlimentarRegistrado(Long atendProfId) {
        return QueryDslUtils.wrap(dao.queryFactory().select(QAtendimentoProfissional.atendimentoProfissional.id)
                .from(QAtendimentoProfissional.atendimentoProfissional)
                .where(QAtendimentoProfissional.atendimentoProfissional.id.eq(atendProfId))
                .where(QAtendimentoProfissional.atendimentoProfissional.marcadorConsumoAlimentar().id.isNotNull()))
                .exists();
    }
}
