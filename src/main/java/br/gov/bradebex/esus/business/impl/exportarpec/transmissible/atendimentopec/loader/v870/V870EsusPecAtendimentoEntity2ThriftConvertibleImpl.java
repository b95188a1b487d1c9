/*
 * Builds the export payload for one professional care record (AtendimentoProfissional), looked up
 * by id, and getThrift turns it into validated, binary-serialized Thrift. getTransport loads the
 * record, its Atendimento, Prontuario and citizen, and runs a few existence queries. It then uses
 * the care type and the professional's CBO to choose one branch, and that branch fills ficha
 * sections through the injected builders. Every RNDS record type produced along the way is
 * collected in a set and passed to RndsTransportService. Two builders need only the DAO, so init
 * creates them after injection; they are null until it runs.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v870;

import br.gov.braretro.common.utils.ThriftSerialize;
import br.gov.braretro.common.utils.date.EsusDataUtil;
import br.gov.bradebex.esus.CidadaoService;
import br.gov.bradebex.esus.atendimento.prenatal.TipoPreNatal;
import br.gov.bradebex.esus.atendimento.puericultura.PuericulturaGestacaoCiapCidEnum;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v720.V720EsusPecFichaAtendimentoIndividual;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v710.V710EsusPecFichaAtendimentoOdonto;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v840.V840EsusPecFichaComplementarZikaMicrocefalia;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v840.V840EsusPecFichaConsumoAlimentar;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v620.V620EsusPecFichaProcedimento;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v840.V840EsusPecFichaVacinacao;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v850.V850EsusPecFichaAtendimentoDomiciliar;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.common.LotacaoHeaderTransportServiceImpl;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.common.RndsTransportService;
import br.gov.bradebex.esus.cds.transport.dto.common.UnicaLotacaoHeaderTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.VariasLotacoesHeaderTransport;
import br.gov.bradebex.esus.cds.transport.generated.converter.EsusPecAtendimentoTransport2Thrift;
import br.gov.bradebex.esus.cds.transport.generated.thrift.pec.EsusPecAtendimentoThrift;
import br.gov.bradebex.esus.cds.vcurrent.transport.dto.pec.EsusPecAtendimentoTransport;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Spring component wired through the single constructor at the bottom; every injected collaborator
 * is held in a final field.
 */
@Component
public class V870EsusPecAtendimentoEntity2ThriftConvertibleImpl {

    private static final Logger log = LoggerFactory.getLogger(V870EsusPecAtendimentoEntity2ThriftConvertibleImpl.class);
    
    /**
     * CBO 2002 codes treated as dental alongside the CBOs that cboService flags as medical-dental;
     * an initial listening (escuta inicial) by any of them goes to the dental ficha instead of the
     * individual path.
     */
    private final Set<String> CBOS_TECNICOS_ODONTO = Sets.newHashSet("322405", "322415", "322425", "322430");
    
    /**
     * Care type ids routed to the procedures-only branch; contains relies on Long.equals, so the
     * ids must be compared as Long values and not as primitives of another type.
     */
    private final List<Long> TIPO_ATEND_PROF_CARACTERIZA_ATENDIMENTO_PROCEDIMENTOS = Arrays.asList( TipoAtendimentoProfissionalEnum.ATENDIMENTO_PROCEDIMENTO.getId(), TipoAtendimentoProfissionalEnum.OBSERVACAO.getId());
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
     * Not injected: assigned in init from the DAO, so neither field may be used before init has
     * run.
     */
    private V870EsusPecFichaAvaliacaoElegibilidade avaliacaoElegibilidade;
	private V840EsusPecFichaComplementarZikaMicrocefalia zikaMicrocefalia;

    /**
     * Runs once after constructor injection, when dao is already set, which is why these two
     * builders are created here and not in field initializers.
     */
    @PostConstruct
    protected void init() {
    	avaliacaoElegibilidade = new V870EsusPecFichaAvaliacaoElegibilidade(dao);
    	zikaMicrocefalia = new V840EsusPecFichaComplementarZikaMicrocefalia(dao);
    }

    /**
     * validate on the generated Thrift object throws when a required field is unset, so an
     * incomplete transport fails here before any bytes are produced.
     */
    public byte[] getThrift(Long idDado) throws Exception {
        final EsusPecAtendimentoTransport transport = getTransport(idDado);
        final EsusPecAtendimentoThrift thrift = new EsusPecAtendimentoTransport2Thrift().convert(transport);
        thrift.validate();
        return ThriftSerialize.serializeBinaryProtocol(thrift);
    }

    /**
     * Expects idDado to identify an existing AtendimentoProfissional; the Atendimento and
     * Prontuario are reached from it in turn, and the citizen comes through CidadaoService.
     */
    public EsusPecAtendimentoTransport getTransport(Long idDado) throws Exception {

        final AtendimentoProfissional atendimentoProfissionalJPA = this.dao.find(AtendimentoProfissional.class, idDado);
        final Atendimento atendimentoJPA = this.dao.find(Atendimento.class, atendimentoProfissionalJPA.getAtendimento().getId());
        final Prontuario prontuarioJPA = this.dao.find(Prontuario.class, atendimentoJPA.getProntuario().getId());
        // May be null (getCidadao only logs); the base transport then has no citizen fields, and
        // only the home-care and eligibility branches reject a null citizen.
        final Cidadao cidadaoJPA = this.getCidadao(prontuarioJPA.getCidadaoId());

        // True when any requested exam whose result was recorded in this care record has a
        // specific exam-procedure detail.
        final JPAQuery<?> exameRequisitadoQuery =
            this.dao.queryFactory().from(QExameRequisitado.exameRequisitado)
            .where(QExameRequisitado.exameRequisitado.atendimentoProfissionalResultado().id.eq(idDado)
            .and(QExameRequisitado.exameRequisitado.procedimentoExameDetalheEspecifico().isNotNull()));
        final boolean temExameEspecifico = QueryDslUtils.wrap(exameRequisitadoQuery).exists();
        
        // True when this care record has an evaluation CIAP/CID entry with the microcephaly CID10;
        // together with the exam flag it decides the Zika/microcephaly ficha.
        final JPAQuery<?> queryMicrocefalia = this.dao.queryFactory()
        		.from(QEvolucaoAvaliacaoCiapCid.evolucaoAvaliacaoCiapCid)
        		.where(QEvolucaoAvaliacaoCiapCid.evolucaoAvaliacaoCiapCid.atendimentoProfissional().id.eq(idDado)
        		.and(QEvolucaoAvaliacaoCiapCid.evolucaoAvaliacaoCiapCid.cid10().id.eq(PuericulturaGestacaoCiapCidEnum.CID10_MICROCEFALIA)));
        final boolean temCidMicrocefalia = QueryDslUtils.wrap(queryMicrocefalia).exists();

        // The base transport, holding the header and citizen fields, is built before branching;
        // each branch below only adds ficha sections to it.
        final EsusPecAtendimentoTransport transport = this.getESUSPECAtendimentoTransport(atendimentoProfissionalJPA, cidadaoJPA);

        final Long tipoAtendProfId = atendimentoProfissionalJPA.getTipoAtendimentoProfissional().getId();
        final boolean isObservacao = tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.OBSERVACAO.getId());
        final boolean isEscutaInicial = tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.ESCUTA_INICIAL.getId());

        final boolean isVacinaRegistrada = this.checkVacinaRegistrada(atendimentoProfissionalJPA.getId());
        // Boxed result; it is read with Boolean.TRUE.equals further down, so a null would simply
        // skip the consumption ficha.
        final Boolean isConsumoAlimentarRegistrado = this.checkFichaConsumoAlimentarRegistrado(atendimentoProfissionalJPA.getId());
        final Lotacao lotacao = atendimentoProfissionalJPA.getLotacao();
        final String cbo2002 = lotacao.getCbo().getCbo2002();
        final Boolean isMedicoOdonto = this.cboService.verificarCboMedicoOdontologico(cbo2002);
        final Boolean isCboEnsinoSuperior = this.cboService.verificarCboEnsinoSuperior(cbo2002);
        // Example: an ESCUTA_INICIAL record whose lotação CBO is 322405 gives true, so it takes
        // the dental branch although its type is not ATENDIMENTO_ODONTOLOGICO.
        final boolean isEscutaInicialOdonto = (isMedicoOdonto || this.CBOS_TECNICOS_ODONTO.contains(cbo2002)) && isEscutaInicial;
        final boolean isMicrocefalia = temExameEspecifico && temCidMicrocefalia;

        // Aqui são colocados todos os tipos de registro que o atendimento profissional irá gerar para a RNDS
        final Set<TipoRegistroRndsEnum> tipoRegistroRndsSet = new HashSet<TipoRegistroRndsEnum>();


        // Branch order matters: the dental test comes first, so a dental initial listening never
        // reaches the individual-care fallback in the final else.
        if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.ATENDIMENTO_ODONTOLOGICO.getId()) || isEscutaInicialOdonto) {

            // The dental ficha takes the multi-lotação header, while the vaccination ficha below
            // builds its own single-lotação header.
            final VariasLotacoesHeaderTransport variasLotacoesHeaderTransport =
                              this.lotacaoHeaderTransportService.getVariasLotacoesHeaderTransport(atendimentoProfissionalJPA);
            transport.setFichaAtendimentoOdontologico(this.atendOdonto.getAtendimentoOdontologico(
                    atendimentoProfissionalJPA, cidadaoJPA, isEscutaInicialOdonto, variasLotacoesHeaderTransport));

            // The dental path adds PRESCRICAO_MEDICAMENTO but not ATENDIMENTO_INDIVIDUAL, unlike
            // the individual path.
            tipoRegistroRndsSet.add(TipoRegistroRndsEnum.PRESCRICAO_MEDICAMENTO);

            // Registra vacinas
            if (isVacinaRegistrada) {
                final UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport =
                        this.lotacaoHeaderTransportService.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
                transport.setFichaVacinacao(this.atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA, cidadaoJPA, unicaLotacaoHeaderTransport));
                tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
            }
        } else if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.ATENDIMENTO_DOMICILIAR.getId())) {

            // Throws before any ficha is built, so for a null citizen updateRegistroEnvioRnds is
            // not reached either.
            this.checkCidadaoFichaAd(atendimentoProfissionalJPA, cidadaoJPA);

            final VariasLotacoesHeaderTransport variasLotacoesHeaderTransport =
                this.lotacaoHeaderTransportService.getVariasLotacoesHeaderTransport(atendimentoProfissionalJPA);

            transport.setFichaAtendimentoDomiciliar(this.atendDomiciliar.getAtendimentoDomiciliar(
                    atendimentoProfissionalJPA, cidadaoJPA, variasLotacoesHeaderTransport));

            // Both home-care style branches (domiciliar and elegibilidade) also attach the
            // adAndroid info taken from the same home-care builder.
            transport.setAdAndroid(this.atendDomiciliar.getAdInfoAndroid(atendimentoProfissionalJPA));

        } else if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.AVALIACAO_ELEGIBILIDADE.getId())) {

            this.checkCidadaoFichaAd(atendimentoProfissionalJPA, cidadaoJPA);

            final VariasLotacoesHeaderTransport variasLotacoesHeaderTransport =
                this.lotacaoHeaderTransportService.getVariasLotacoesHeaderTransport(atendimentoProfissionalJPA);

            // These two branches add nothing to the RNDS set, so updateRegistroEnvioRnds later
            // receives an empty set for them.
            transport.setFichaAvaliacaoElegibilidade(this.avaliacaoElegibilidade.getFichaAvaliacao(
                    atendimentoProfissionalJPA, cidadaoJPA, variasLotacoesHeaderTransport));

            transport.setAdAndroid(this.atendDomiciliar.getAdInfoAndroid(atendimentoProfissionalJPA));

        } else if(TIPO_ATEND_PROF_CARACTERIZA_ATENDIMENTO_PROCEDIMENTOS.contains(tipoAtendProfId)) {

            // One single-lotação header is fetched here and reused for the vaccination ficha in
            // this branch.
            final UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransportProcedimento =
                this.lotacaoHeaderTransportService.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);

            // Uses the overload without pre-fetched procedure codes, unlike the call in
            // gerarFichasAtendimentoIndividual.
            transport.setFichaProcedimentos(this.atendProced.getProcedimentos(
                    atendimentoProfissionalJPA, cidadaoJPA, unicaLotacaoHeaderTransportProcedimento, true));

            // Registra vacinas
            if (isVacinaRegistrada) {
                transport.setFichaVacinacao(this.atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA, cidadaoJPA, unicaLotacaoHeaderTransportProcedimento));
                tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
            }
        } else if (tipoAtendProfId.equals(TipoAtendimentoProfissionalEnum.VACINACAO.getId()) && atendimentoProfissionalJPA.getStRegistroHistorico()) {

            // Registra vacinas
            if (isVacinaRegistrada) {
                final UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransportVacina =
                        this.lotacaoHeaderTransportService.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
                transport.setFichaVacinacao(this.atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA, cidadaoJPA, unicaLotacaoHeaderTransportVacina));
                tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
            }
        } else {
            // Fallback for every other care type, including non-dental initial listening and
            // non-historical vaccination records.
            this.gerarFichasAtendimentoIndividual(atendimentoProfissionalJPA, prontuarioJPA, cidadaoJPA, transport,
                    tipoRegistroRndsSet,isEscutaInicial, isCboEnsinoSuperior, isObservacao, isVacinaRegistrada, isMicrocefalia);
        }

        // Called after whichever branch ran, with the final set, which may be empty; the
        // consumption ficha below adds no RNDS type.
        this.rndsTransportService.updateRegistroEnvioRnds(atendimentoProfissionalJPA.getUuid(),tipoRegistroRndsSet);

        // Independent of the branch: a care record of any type that carries a food-consumption
        // marker gets this ficha.
        if (Boolean.TRUE.equals(isConsumoAlimentarRegistrado)) {
            transport.setFichaConsumoAlimentar(this.atendConsumoAlimentar.getFichaConsumoAlimentar(
            		atendimentoProfissionalJPA, atendimentoJPA, cidadaoJPA));
        }

        return transport;

    }

    /**
     * Can attach up to four fichas (individual, procedures, vaccination, Zika/microcephaly), each
     * decided by its own condition, and adds RNDS types only for the individual and vaccination
     * ones.
     */
    private void gerarFichasAtendimentoIndividual(final AtendimentoProfissional atendimentoProfissionalJPA,
            final Prontuario prontuarioJPA, final Cidadao cidadaoJPA, final EsusPecAtendimentoTransport transport,
            final Set<TipoRegistroRndsEnum> tipoRegistroRndsSet, final boolean isEscutaInicial,
            final boolean isCboEnsinoSuperior, final boolean isObservacao, final boolean isVacinaRegistrada,
            final boolean isMicrocefalia) {
        // Examples: an ordinary individual care (not listening, not observation) gives true; an
        // initial listening by a higher-education CBO gives true; any other initial listening
        // gives false, and so does an observation that is not a listening.
        final boolean shouldSetFichaAtendimentoIndividual = (!isEscutaInicial && !isObservacao) || (isEscutaInicial && isCboEnsinoSuperior);

        if (shouldSetFichaAtendimentoIndividual) {
            final VariasLotacoesHeaderTransport variasLotacoesHeaderTransport =
              this.lotacaoHeaderTransportService.getVariasLotacoesHeaderTransport(atendimentoProfissionalJPA);
            // The pregnancy query runs only when the individual ficha is actually built.
            final boolean temGravidez = this.getTemGravidez(prontuarioJPA.getId(), atendimentoProfissionalJPA.getId());

            transport.setFichaAtendimentoIndividual(this.atendIndividual.getAtendimentoIndividual(
                    atendimentoProfissionalJPA, cidadaoJPA, temGravidez, variasLotacoesHeaderTransport));

            tipoRegistroRndsSet.add(TipoRegistroRndsEnum.ATENDIMENTO_INDIVIDUAL);
            tipoRegistroRndsSet.add(TipoRegistroRndsEnum.PRESCRICAO_MEDICAMENTO);
        }

        // Procedure codes are always fetched, since their emptiness decides the procedures ficha
        // below.
        final List<String> cdsProcedimentos = this.atendProced.getProcedimentosCdsProcedimentos(atendimentoProfissionalJPA);

        // Registra procedimentos. Excecao para Atendimento Individual.
        // Só adiciona quando tipo atendimento eh Escuta Inicial, ou eh Atendimento Individual e possuir procedimento codificado (cd_procedimento diferente de null)
        if (isEscutaInicial || !cdsProcedimentos.isEmpty()) {
            final UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport =
                this.lotacaoHeaderTransportService.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);

            // The last argument is true exactly when the individual ficha was not built above.
            transport.setFichaProcedimentos(this.atendProced.getProcedimentos(atendimentoProfissionalJPA, cidadaoJPA,
                    cdsProcedimentos, unicaLotacaoHeaderTransport, !shouldSetFichaAtendimentoIndividual));
        }

        // Registra vacinas
        if (isVacinaRegistrada) {
            final UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport =
                this.lotacaoHeaderTransportService.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);

            transport.setFichaVacinacao(this.atendVacinacao.getAtendimentoVacinacao(atendimentoProfissionalJPA, cidadaoJPA, unicaLotacaoHeaderTransport));

            tipoRegistroRndsSet.add(TipoRegistroRndsEnum.VACINA);
        }
        
        // The Zika/microcephaly ficha exists only in this path and adds no RNDS type.
        if (isMicrocefalia) {
        	final UnicaLotacaoHeaderTransport unicaLotacaoHeaderTransport =
                    this.lotacaoHeaderTransportService.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
                transport.setFichaComplementarZikaMicrocefalia(this.zikaMicrocefalia.getFichaComplementarZikaMicrocefalia(
                        atendimentoProfissionalJPA, cidadaoJPA, unicaLotacaoHeaderTransport));
        }
    }

    /**
     * Rejects a null citizen with a checked Exception whose message carries the care record's
     * uuid, aborting the whole getTransport call.
     */
    private void checkCidadaoFichaAd(final AtendimentoProfissional atendimentoProfissionalJPA,
            final Cidadao cidadao) throws Exception {
        if (cidadao == null)
            throw new Exception("cidadao nulo - atendimento uuid: " + atendimentoProfissionalJPA.getUuid());
    }


    /**
     * Finds the highest-id evolution, across all problems in the prontuário coded CIAP_W78, whose
     * care record id is at most idAtendProf, and returns true only if that evolution is ATIVO.
     * Example: evolutions 10 (ATIVO, care 5) and 14 (not active, care 7); for idAtendProf 7 the
     * maximum is 14 and the result is false, and for 6 it is 10 and the result is true.
     */
    private boolean getTemGravidez(final Long idprontuarioJPA, final Long idAtendProf) {
        final QProblemaEvolucao problemaEvol = QProblemaEvolucao.problemaEvolucao;
        // Separate aliases keep the subquery's entities apart from the outer problemaEvol.
        final QProblema subProblema = new QProblema("subProblema");
        final QProblemaEvolucao subProblemaEvol = new QProblemaEvolucao("subProblemaEvol");
        final QCiap ciap = QCiap.ciap;

        // Problem and evolution are matched through coUnicoProblema rather than a direct join, and
        // the loe bound excludes evolutions recorded by later care records.
        final BooleanExpression where =
                subProblema.prontuario().id.eq(idprontuarioJPA)
                .and(subProblema.coUnicoProblema.eq(subProblemaEvol.coUnicoProblema))
                .and(ciap.codigoCiap.eq(TipoPreNatal.CIAP_W78)).and(subProblemaEvol.atendimentoProfissional().id.loe(idAtendProf));

        JPAQuery<Long> maxIdProblemaEvolucao = this.dao.queryFactory()
                .select(subProblemaEvol.id.max()).from(subProblema, subProblemaEvol).join(subProblema.ciap(), ciap)
                .where(where);

        // When the subquery finds no evolution, max yields null, the equality matches no row, and
        // the method returns false.
        final JPAQuery<?> query = this.dao.queryFactory().from(problemaEvol).where(
                problemaEvol.id.eq(maxIdProblemaEvolucao).and(problemaEvol.situacao.eq(SituacaoProblemaEnum.ATIVO))
        );


        return QueryDslUtils.wrap(query).exists();
    }



    /**
     * The header is always set; citizen fields are filled only when a citizen was found, so the
     * caller must tolerate a transport without them.
     */
    private EsusPecAtendimentoTransport getESUSPECAtendimentoTransport(final AtendimentoProfissional atendimentoProfissionalJPA,
            final Cidadao cidadao) {

        final EsusPecAtendimentoTransport transport = new EsusPecAtendimentoTransport();

        final UnicaLotacaoHeaderTransport lotacaoHeaderTransport = this.lotacaoHeaderTransportService.getUnicaLotacaoHeaderTransport(atendimentoProfissionalJPA);
        transport.setHeader(lotacaoHeaderTransport);

        if (cidadao != null) {
            transport.setCnsCidadao(cidadao.getCns());
            transport.setCpfCidadao(cidadao.getCpf());
            // The birth date goes through EsusDataUtil.getMiddayDate and is not copied as it is.
            transport.setDtNascimentoCidadao(EsusDataUtil.getMiddayDate(cidadao.getDataNascimento()));
            transport.setNomeCidadao(cidadao.getNome());
            // The exported sex id is derived from both the recorded sex and the gender identity.
            transport.setSexoCidadao(SexoByIdentidadeGeneroHelper.getSexoId(cidadao.getSexo(), cidadao.getIdentidadeGeneroDbEnum()));
            // The birthplace is optional; without it no IBGE code is set.
            if (cidadao.getLocalidadeNascimento() != null) {
                transport.setIbgeNascimento(cidadao.getLocalidadeNascimento().getIbge());
            }
            transport.setNomeMaeCidadao(cidadao.getNomeMae());
        }

        transport.setUuidAtendimento(atendimentoProfissionalJPA.getAtendimento().getUuid());
        transport.setUuidAtendimentoProfissional(atendimentoProfissionalJPA.getUuid());
        // Guarded here, although getTransport reads the same type id without a check.
        if (atendimentoProfissionalJPA.getTipoAtendimentoProfissional() != null) {
            transport.setTipoAtendProfId(atendimentoProfissionalJPA.getTipoAtendimentoProfissional().getId());
        }

        return transport;
    }

    /**
     * Logs and returns null instead of throwing, leaving callers to decide whether a missing
     * citizen is fatal.
     */
    private Cidadao getCidadao(final Long id) {

        final Cidadao cidadao = this.cidadaoService.getCidadaoById(id);

        if (cidadao == null) {
            log.error("Erro ao carregar o cidadao com id [" + id + "]");
            return null;
        } else {
            return cidadao;
        }
    }

    /**
     * True when at least one vaccination row is linked to this care record.
     */
    private boolean checkVacinaRegistrada(final Long atendimentoId) {
        final QVacinacao qVacinacao = QVacinacao.vacinacao;

        return QueryDslUtils.wrap(this.dao.queryFactory().select(qVacinacao.id).from(qVacinacao)
                                                        .where(qVacinacao.atendProf().id.eq(atendimentoId))).exists();
    }

    /**
     * Checks the single care record itself for a non-null food-consumption marker; the two where
     * clauses combine as an AND.
     */
    private Boolean checkFichaConsumoAlimentarRegistrado(final Long atendProfId) {

        return QueryDslUtils.wrap(this.dao.queryFactory().select(QAtendimentoProfissional.atendimentoProfissional.id)
                                          .from(QAtendimentoProfissional.atendimentoProfissional)
                                          .where(QAtendimentoProfissional.atendimentoProfissional.id.eq(atendProfId))
                                          .where(QAtendimentoProfissional.atendimentoProfissional.marcadorConsumoAlimentar().id.isNotNull()))
                .exists();

    }

	/**
	 * Receives every collaborator except the two builders created in init.
	 */
	public V870EsusPecAtendimentoEntity2ThriftConvertibleImpl(final DAO dao,
            final LotacaoHeaderTransportServiceImpl lotacaoHeaderTransportService,
            final CidadaoService cidadaoService, final CboServiceImpl cboService,
            final RndsTransportService rndsTransportService,
            final V720EsusPecFichaAtendimentoIndividual atendIndividual,
            final V710EsusPecFichaAtendimentoOdonto atendOdonto,
            final V850EsusPecFichaAtendimentoDomiciliar atendDomiciliar,
            final V620EsusPecFichaProcedimento atendProced,
            final V840EsusPecFichaVacinacao atendVacinacao,
            final V840EsusPecFichaConsumoAlimentar atendConsumoAlimentar) {
        this.dao = dao;
        this.lotacaoHeaderTransportService = lotacaoHeaderTransportService;
        this.cidadaoService = cidadaoService;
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
