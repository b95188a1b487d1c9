/*
 * Builds the individual-care record (ficha de atendimento individual) that is exported for one
 * professional care session, using data from the session entity and from direct queries through
 * the EntityManager. getAtendimentoIndividual is the single entry point and fills one child
 * transport in a fixed sequence: patient identity, shift and care type, measurements, problems,
 * exams, prescriptions, conducts and referrals, results, observation and screening data. The
 * private helpers either write straight into that child or return values that the entry point
 * assigns. Several helpers share the child's problem list and the conduct list, so the order of
 * the calls decides what those lists hold.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v720;

import br.gov.braretro.common.utils.EsusUtils;
import br.gov.braretro.common.utils.date.EsusDataUtil;
import br.gov.bradebex.esus.ExameToTransportUtils;
import br.gov.bradebex.esus.atendimento.puericultura.PuericulturaGestacaoCiapCidEnum;
import br.gov.bradebex.esus.atendimento.puericultura.TipoAleitamentoMaterno;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.OutrosSiaTransportLoader;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.MedicoesTransportUtils;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.ProblemaCondicaoTransportLoader;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.SolicitacaoOciTransportLoader;
import br.gov.bradebex.esus.cds.common.api.enums.common.CdsTurnoDbEnum;
import br.gov.bradebex.esus.cds.transport.dto.atendimentoindividual.FichaAtendimentoIndividualChildTransport;
import br.gov.bradebex.esus.cds.transport.dto.atendimentoindividual.FichaAtendimentoIndividualMasterTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.EncaminhamentoExternoTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.IvcfTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.LotacaoHeaderTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.MedicamentoTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.MedicoesTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.OutrosSiaTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.ProblemaCondicaoTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.ResultadosExameTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.VariasLotacoesHeaderTransport;
import br.gov.bradebex.esus.enums.AntecedenteTipoItemDbEnum;
import br.gov.bradebex.esus.enums.TipoAtendimentoProfissionalEnum;
import br.gov.bradebex.esus.enums.TipoFrequenciaDbEnum;
import br.gov.bradebex.esus.helper.SexoByIdentidadeGeneroHelper;
import br.gov.bradebex.esus.model.res.AtendimentoProfissional;
import br.gov.bradebex.esus.model.res.AtendimentoProfissionalPreNatal;
import br.gov.bradebex.esus.model.res.CdsConduta;
import br.gov.bradebex.esus.model.res.Encaminhamento;
import br.gov.bradebex.esus.model.res.Medicao;
import br.gov.bradebex.esus.model.res.ProblemaEvolucao;
import br.gov.bradebex.esus.model.res.QAtendimentoProfissional;
import br.gov.bradebex.esus.model.res.QAtendimentoProfissionalPuericultura;
import br.gov.bradebex.esus.model.res.antecedente.AntecedenteHistorico;
import br.gov.bradebex.esus.model.res.antecedente.AntecedenteItem;
import br.gov.bradebex.esus.model.res.antecedente.QAntecedenteHistorico;
import br.gov.bradebex.esus.model.res.cuidadocompartilhado.GuiaEncaminhamento;
import br.gov.bradebex.esus.model.res.cuidadocompartilhado.QGuiaEncaminhamento;
import br.gov.bradebex.esus.model.res.enums.TipoAtendimentoDbEnum;
import br.gov.bradebex.esus.model.res.exame.ExameRequisitado;
import br.gov.bradebex.esus.model.res.ivcf.Ivcf;
import br.gov.bradebex.esus.model.res.ivcf.QIvcf;
import br.gov.bradebex.esus.model.res.mchat.QMchat;
import br.gov.bradebex.esus.model.res.observacao.QAtendProfissionalObservacao;
import br.gov.bradebex.esus.model.res.observacao.QAtendimentoObservacao;
import br.gov.bradebex.esus.pec.business.impl.user.exameresultado.ExameResultadoService;
import br.gov.bradebex.esus.pec.business.impl.user.receita.ReceitaServiceImpl;
import br.gov.bradebex.esus.utils.AntecedenteHistoricoHelper;
import br.ufsc.bridge.pec.backend.app.config.graflux.service.InstrumentationService;
import br.ufsc.bridge.pec.backend.common.util.DateUtils;
import br.ufsc.bridge.pec.model.cbo.Cbo;
import br.ufsc.bridge.pec.model.cbo.QCbo;
import br.ufsc.bridge.pec.model.ciap.Ciap;
import br.ufsc.bridge.pec.model.cid10.Cid10;
import br.ufsc.bridge.pec.model.cidadao.Cidadao;
import br.ufsc.bridge.pec.model.configuracao.QEnvioRnds;
import br.ufsc.bridge.pec.model.enums.CdsOrigemEnum;
import br.ufsc.bridge.pec.model.enums.TipoRegistroRndsEnum;
import br.ufsc.bridge.pec.model.equipe.Equipe;
import br.ufsc.bridge.pec.model.equipe.QEquipe;
import br.ufsc.bridge.pec.model.lotacao.Lotacao;
import br.ufsc.bridge.pec.model.lotacao.QLotacao;
import br.ufsc.bridge.pec.model.profissional.QProfissional;
import br.ufsc.bridge.pec.model.unidadesaude.QUnidadeSaude;

import com.mysema.query.jpa.impl.JPAQuery;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Spring singleton whose state is only its injected collaborators, so one instance can serve any
 * number of sessions.
 */
@Component
@RequiredArgsConstructor
public class V720EsusPecFichaAtendimentoIndividual {

    /**
     * Used directly by the Querydsl JPAQuery lookups and the em.find calls below, and it must be
     * able to see the session's related rows.
     */
    private final EntityManager em;
    private final ExameResultadoService exameResultadoService;
    private final ReceitaServiceImpl receitaService;
    private final OutrosSiaTransportLoader outrosSiaTransportLoader;
    private final InstrumentationService instrumentationService;
    private final ProblemaCondicaoTransportLoader problemaCondicaoTransportLoader;
    private final SolicitacaoOciTransportLoader solicitacaoOciTransportLoader;

    /**
     * Returns a master transport with the given header, the session UUID as the record UUID and
     * PEC as its origin, holding a list with exactly one child. The temGravidez flag only decides
     * whether gestational age is computed.
     */
    public FichaAtendimentoIndividualMasterTransport getAtendimentoIndividual(AtendimentoProfissional atendimentoProfissional, Cidadao cidadao,
            boolean temGravidez, VariasLotacoesHeaderTransport variasLotacoesHeaderTransport) {
        FichaAtendimentoIndividualMasterTransport transport = new FichaAtendimentoIndividualMasterTransport();
        transport.setHeaderTransport(variasLotacoesHeaderTransport);
        transport.setUuidFicha(atendimentoProfissional.getUuid());
        transport.setTpCdsOrigem(CdsOrigemEnum.PEC.getId());

        List<FichaAtendimentoIndividualChildTransport> childList = new ArrayList<>();
        FichaAtendimentoIndividualChildTransport faiChildTransp = new FichaAtendimentoIndividualChildTransport();
        // With no citizen, CNS, CPF, sex and birth date stay unset and the rest of the record is
        // still built.
        if (cidadao != null) {
            faiChildTransp.setCns(cidadao.getCns());
            faiChildTransp.setCpfCidadao(cidadao.getCpf());
            faiChildTransp.setSexo(SexoByIdentidadeGeneroHelper.getSexoId(cidadao.getSexo(), cidadao.getIdentidadeGeneroDbEnum()));
            // The birth date is moved to midday before it is sent.
            faiChildTransp.setDataNascimento(EsusDataUtil.getMiddayDate(cidadao.getDataNascimento()));
        }

        faiChildTransp.setLocalDeAtendimento(atendimentoProfissional.getAtendimento().getLocalAtendimento().getId());
        // The shift comes from the start time, and it stays unset when no shift matches that hour.
        CdsTurnoDbEnum turno = CdsTurnoDbEnum.getTurnoByHora(atendimentoProfissional.getDataHorarioInicio());
        if (turno != null) {
            faiChildTransp.setTurno(turno.getId());
        }
        setTipoAtendimento(atendimentoProfissional, faiChildTransp);

        if (atendimentoProfissional.getTipoParticipacaoCidadao() != null) {
            faiChildTransp.setTipoParticipacaoCidadao(atendimentoProfissional.getTipoParticipacaoCidadao().getId());
        }
        if (atendimentoProfissional.getTipoParticipacaoProfissionalConvidado() != null) {
            faiChildTransp.setTipoParticipacaoProfissionalConvidado(atendimentoProfissional.getTipoParticipacaoProfissionalConvidado().getId());
        }

        // Medicoes
        Date dum = null;
        // Scans every measurement, but only those not flagged as previous readings count. The last
        // current one in list order sets the vaccination flag and the DUM, even when its own
        // values are null.
        List<Medicao> medicoes = atendimentoProfissional.getMedicoes();
        if (medicoes != null && !medicoes.isEmpty()) {
            MedicoesTransport medicoesTransport = MedicoesTransportUtils.load(medicoes);
            faiChildTransp.setMedicoes(medicoesTransport);

            for (Medicao medicao : medicoes) {
                if (!Boolean.TRUE.equals(medicao.getMedicaoAnterior())) {
                    faiChildTransp.setVacinaEmDia(EsusUtils.stringToBoolean(medicao.getValorVacinacaoEmDia()));
                    dum = medicao.getDum();
                }
            }
        }

        // The evolution ids let the loader return the problems tied to this session within the
        // patient's record.
        List<Long> problemasEvolucoesIds = atendimentoProfissional.getProblemaEvolucoes().stream()
                .map(ProblemaEvolucao::getId)
                .collect(Collectors.toList());
        List<ProblemaCondicaoTransport> problemasCondicoes = problemaCondicaoTransportLoader.getProblemasCondicoesTransport(
                atendimentoProfissional.getAtendimento().getProntuarioId(), atendimentoProfissional.getId(), problemasEvolucoesIds);
        // Appends to the child's existing list, so the puericultura entry added next goes after
        // these loaded problems.
        faiChildTransp.getProblemasCondicoes().addAll(problemasCondicoes);

        atendimentoPuericultura(atendimentoProfissional, faiChildTransp);

        // The loader returns a map and only its values are sent, so the keys play no part in the
        // record.
        Map<String, OutrosSiaTransport> solicitacoesAvaliacoesExames = outrosSiaTransportLoader.obterExamesAtendimento(atendimentoProfissional.getId(),
                atendimentoProfissional.getAtendimento().getProntuarioId());
        faiChildTransp.setExame(new ArrayList<>(solicitacoesAvaliacoesExames.values()));

        faiChildTransp.setSolicitacoesOci(solicitacaoOciTransportLoader.getSolicitacaoOciTransport(atendimentoProfissional.getId(),
                atendimentoProfissional.getAtendimento().getProntuarioId()));

        if (atendimentoProfissional.getRacionalidadeSaude() != null) {
            faiChildTransp.setRacionalidadeSaude(atendimentoProfissional.getRacionalidadeSaude().getId());
        }

        // DUM
        Long atendProfId = atendimentoProfissional.getId();
        // Loads the session's obstetric history by its professional-session id, and gets null when
        // the session has none. The previous-pregnancy and birth counts below read from it.
        AntecedenteHistorico antecedenteHistoricoEntity = new JPAQuery(em) //
                .from(QAntecedenteHistorico.antecedenteHistorico) //
                .where(QAntecedenteHistorico.antecedenteHistorico.atendProf().id.eq(atendProfId)).uniqueResult(QAntecedenteHistorico.antecedenteHistorico);

        // The DUM is the one taken from the measurement loop above, not from the history query.
        faiChildTransp.setDumDaGestante(DateUtils.atNoon(dum));

        faiChildTransp.setNuGestasPrevias(getValorAntecedenteItem(antecedenteHistoricoEntity, AntecedenteTipoItemDbEnum.GESTACAO));
        faiChildTransp.setNuPartos(getValorAntecedenteItem(antecedenteHistoricoEntity, AntecedenteTipoItemDbEnum.PARTO));

        // Gestational age is only set when a DUM was recorded and the caller reports a pregnancy.
        // It is counted in weeks from the DUM to the end of the session, not to its start.
        if (dum != null && temGravidez) {
            int idadeGestacional = EsusDataUtil.getDiferencaEmSemanas(dum, atendimentoProfissional.getDataHorarioFim());
            faiChildTransp.setIdadeGestacional(idadeGestacional);
        }

        // Runs after the DUM and gestational age are set and only adds the planned-pregnancy flag.
        atendimentoPreNatal(atendimentoProfissional, faiChildTransp);

        // Prescrição
        faiChildTransp.setMedicamentos(receitaService.getMedicamentosTransport(atendimentoProfissional.getId()));
        // Works on the objects the prescription service returned. Clearing the fields here changes
        // what is exported without touching stored prescriptions.
        for (MedicamentoTransport medicamentoTransport : faiChildTransp.getMedicamentos()) {
            // Para o intervalo a quantidade e a unidade de medida não vão
            if (TipoFrequenciaDbEnum.INTERVALO.getId().equals(medicamentoTransport.getDoseFrequenciaTipo())) {
                medicamentoTransport.setDoseFrequenciaQuantidade(null);
                medicamentoTransport.setDoseFrequenciaUnidadeMedida(null);
            }
        }

        // The list starts with the session's own conduct ids. loadEncaminhamentos then appends
        // conduct types taken from referrals to this same list object, which is why the call sits
        // between building the list and assigning it.
        List<Long> condutas = getCondutas(atendimentoProfissional.getConduta());
        loadEncaminhamentos(faiChildTransp, atendimentoProfissional.getEncaminhamentos(), condutas, atendProfId);
        faiChildTransp.setCondutas(condutas);

        // Exames Resultados
        if (atendimentoProfissional.getExamesResultados() != null && !atendimentoProfissional.getExamesResultados().isEmpty()) {
            List<ResultadosExameTransport> exameTransports = new ArrayList<>();
            for (ExameRequisitado exameRequisitado : atendimentoProfissional.getExamesResultados()) {
                // Only exams with a specific result detail are exported, each with its procedure
                // code, three dates and the extracted specific result.
                if (exameRequisitado.getProcedimentoExameDetalheEspecifico() != null) {
                    exameTransports.add( //
                            ResultadosExameTransport.builder() //
                                    .exame(exameRequisitado.getProcedimento().getCodigoMS()) //
                                    .dataSolicitacao(exameRequisitado.getDataSolicitacao()) //
                                    .dataRealizacao(exameRequisitado.getDataRealizacao()) //
                                    .dataResultado(exameRequisitado.getDataResultado()) //
                                    .resultadoExame(ExameToTransportUtils.extractExameResultadoEspecifico(exameRequisitado, exameResultadoService)) //
                                    .build()//
                    );
                }
            }

            faiChildTransp.setResultadosExames(exameTransports);
        }

        faiChildTransp.setDataHoraInicialAtendimento(atendimentoProfissional.getDataHorarioInicio());
        faiChildTransp.setDataHoraFinalAtendimento(atendimentoProfissional.getDataHorarioFim());
        // Null when no RNDS send record of type individual care exists for this session UUID.
        faiChildTransp.setUuidRnds(getUuidRnds(atendimentoProfissional.getUuid()));

        // The observation flag is true exactly when a finalizing placement is found, and only then
        // is the finalizer header filled.
        Lotacao finalizador = getLotacaoFinalizadoraObservacao(atendimentoProfissional.getId());
        boolean isFinalizadorNotNull = finalizador != null;
        faiChildTransp.setFicouEmObservacao(isFinalizadorNotNull);
        if (isFinalizadorNotNull) {
            faiChildTransp.setFinalizadorObservacao(createLotacaoHeaderTransportForFinalizadorObservacao(finalizador));
        }

        faiChildTransp.setIvcf(getIvcf(atendimentoProfissional.getId()));
        faiChildTransp.setMchatPreenchido(isMchatPreenchido(atendimentoProfissional.getId()));

        childList.add(faiChildTransp);
        transport.setAtendimentosIndividuais(childList);

        return transport;
    }

    /**
     * Only acts for prenatal sessions. The prenatal row is looked up by the session's own id, so
     * the two tables share a key.
     */
    private void atendimentoPreNatal(AtendimentoProfissional atendimentoProfissional, FichaAtendimentoIndividualChildTransport faiChildTransp) {
        Long atendProfId = atendimentoProfissional.getId();
        if (atendimentoProfissional.getTipoAtendimentoProfissional().getId().equals(TipoAtendimentoProfissionalEnum.PRE_NATAL.getId())) {
            AtendimentoProfissionalPreNatal preNatal = em.find(AtendimentoProfissionalPreNatal.class, atendProfId);
            if (preNatal != null) {
                faiChildTransp.setStGravidezPlanejada(preNatal.getGravidezPlanejada());
            } else {
                instrumentationService
                        .executeCountMeasuring("Envio Dados: Atendimento profissional de pré-natal sem registro correspondente na TB_ATEND_PROF_PRE_NATAL");
            }
        }
    }

    /**
     * Chooses the care type in three steps. An explicit type wins and is passed through the enum
     * by its id. Otherwise an initial-listening session becomes ESCUTA_INICIAL_ORIENTACAO, and
     * anything else becomes CONSULTA_NO_DIA.
     */
    private static void setTipoAtendimento(AtendimentoProfissional atendimentoProfissional, FichaAtendimentoIndividualChildTransport faiChildTransp) {
        if (atendimentoProfissional.getTipoAtendimento() != null) {
            TipoAtendimentoDbEnum tipoAtendimentoDbEnum = TipoAtendimentoDbEnum.getEnumById(atendimentoProfissional.getTipoAtendimento().getId());
            faiChildTransp.setTipoAtendimento(tipoAtendimentoDbEnum.getId());
        } else if (atendimentoProfissional.getTipoAtendimentoProfissional().getId().equals(TipoAtendimentoProfissionalEnum.ESCUTA_INICIAL.getId())) {
            faiChildTransp.setTipoAtendimento(TipoAtendimentoDbEnum.ESCUTA_INICIAL_ORIENTACAO.getId());
        } else {
            faiChildTransp.setTipoAtendimento(TipoAtendimentoDbEnum.CONSULTA_NO_DIA.getId());
        }
    }

    /**
     * For puericultura sessions this reads only the breastfeeding type from the puericultura row.
     * The field stays unset when there is no row or no type.
     */
    private void atendimentoPuericultura(AtendimentoProfissional atendimentoProfissional, FichaAtendimentoIndividualChildTransport faiChildTransp) {
        if (atendimentoProfissional.getTipoAtendimentoProfissional().getId().equals(TipoAtendimentoProfissionalEnum.PUERICULTURA.getId())) {
            QAtendimentoProfissionalPuericultura atendProfPuericultura = QAtendimentoProfissionalPuericultura.atendimentoProfissionalPuericultura;

            TipoAleitamentoMaterno tipoAleitamentoMaterno = new JPAQuery(em) //
                    .from(atendProfPuericultura) //
                    .where(atendProfPuericultura.atendProf().id.eq(atendimentoProfissional.getId())).uniqueResult(atendProfPuericultura.aleitamentoMaterno);

            if (tipoAleitamentoMaterno != null) {
                faiChildTransp.setAleitamentoMaterno(tipoAleitamentoMaterno.getId());
            }

            // Every puericultura session also gets a problem entry with the fixed puericultura
            // CIAP marked as evaluated, whatever other problems were loaded.
            ProblemaCondicaoTransport problemaCondicao = new ProblemaCondicaoTransport();
            problemaCondicao.setCiap(PuericulturaGestacaoCiapCidEnum.CIAP2_CDS_PUERICULTURA);
            problemaCondicao.setIsAvaliado(true);
            faiChildTransp.getProblemasCondicoes().add(problemaCondicao);
        }
    }

    /**
     * Copies the finalizer placement's CNES, professional CNS and CBO 2002 code. The INE is only
     * set when the placement belongs to a team.
     */
    private LotacaoHeaderTransport createLotacaoHeaderTransportForFinalizadorObservacao(Lotacao lotacaoJpa) {
        LotacaoHeaderTransport lotacaoForm = new LotacaoHeaderTransport();
        lotacaoForm.setCnes(lotacaoJpa.getUnidadeSaude().getCnes());
        lotacaoForm.setProfissionalCNS(lotacaoJpa.getProfissional().getCns());
        lotacaoForm.setCboCodigo_2002(lotacaoJpa.getCbo().getCbo2002());

        Equipe equipe = lotacaoJpa.getEquipe();
        if (equipe != null) {
            lotacaoForm.setIne(equipe.getIne());
        }
        return lotacaoForm;
    }

    /**
     * Matches the send record on the session UUID and on the individual-care record type, and
     * returns only its RNDS identifier, or null when no row matches.
     */
    private String getUuidRnds(String uuidAtendimento) {
        return new JPAQuery(em) //
                .from(QEnvioRnds.envioRnds) //
                .where( //
                        QEnvioRnds.envioRnds.coUnicoAtendProf.eq(uuidAtendimento) //
                                .and(QEnvioRnds.envioRnds.tipoRegistro.eq(TipoRegistroRndsEnum.ATENDIMENTO_INDIVIDUAL)) //
                ) //
                .uniqueResult(QEnvioRnds.envioRnds.idUnicoRnds);
    }

    /**
     * Returns the item's text as an Integer, for example "3" gives 3. It returns null when there
     * is no history, no item of that type, or blank text. Text that is not a whole number makes
     * Integer.valueOf throw NumberFormatException, which aborts the whole record.
     */
    private Integer getValorAntecedenteItem(AntecedenteHistorico antecedente, AntecedenteTipoItemDbEnum tipo) {
        if (antecedente != null) {
            AntecedenteItem item = AntecedenteHistoricoHelper.get(antecedente.getItens(), tipo);
            if (item != null && StringUtils.isNotBlank(item.getValorString())) {
                return Integer.valueOf(item.getValorString());
            }
        }
        return null;
    }

    /**
     * Returns a new mutable ArrayList of ids in the set's iteration order, because
     * getEncaminhamento appends to it later.
     */
    private List<Long> getCondutas(Set<CdsConduta> condutasAtendimento) {
        List<Long> tiposCondutas = new ArrayList<>();
        for (CdsConduta conduta : condutasAtendimento) {
            tiposCondutas.add(Long.valueOf(conduta.getId()));
        }
        return tiposCondutas;
    }

    /**
     * Starts from the observation link whose id equals the session id, then follows it to the
     * observation, the session that finalized it, and that session's placement. Returns the
     * placement or null when there is no observation or finalizer.
     */
    private Lotacao getLotacaoFinalizadoraObservacao(Long atendProfId) {
        // A named alias keeps this join on the finalizing session separate from any default path
        // variable.
        QAtendimentoProfissional atendProf = new QAtendimentoProfissional("atendProf");
        return new JPAQuery(em) //
                .from(QAtendProfissionalObservacao.atendProfissionalObservacao) //
                .leftJoin(QAtendimentoObservacao.atendimentoObservacao) //
                .on(QAtendimentoObservacao.atendimentoObservacao.id.eq(QAtendProfissionalObservacao.atendProfissionalObservacao.atendimentoObservacaoId)) //
                .leftJoin(atendProf) //
                .on(QAtendimentoObservacao.atendimentoObservacao.atendProfFinalizadorId.eq(atendProf.id)) //
                .leftJoin(QLotacao.lotacao) //
                .on(atendProf.lotacaoId.eq(QLotacao.lotacao.id)) //
                .leftJoin(QUnidadeSaude.unidadeSaude) //
                .on(QUnidadeSaude.unidadeSaude.id.eq(QLotacao.lotacao.unidadeSaudeId)) //
                .leftJoin(QProfissional.profissional) //
                .on(QProfissional.profissional.id.eq(QLotacao.lotacao.profissionalId)) //
                .leftJoin(QCbo.cbo) //
                .on(QCbo.cbo.id.eq(QLotacao.lotacao.cboId)) //
                .leftJoin(QEquipe.equipe) //
                .on(QEquipe.equipe.id.eq(QLotacao.lotacao.equipeId)) //
                .where(QAtendProfissionalObservacao.atendProfissionalObservacao.id.eq(atendProfId)) //
                .singleResult(QLotacao.lotacao);
    }

    /**
     * Referrals stored on the session go first and the guides found by query follow. The list is
     * always set on the child, even when it is empty.
     */
    private void loadEncaminhamentos(FichaAtendimentoIndividualChildTransport faiChildTransp, List<Encaminhamento> encaminhamentos, List<Long> condutas,
            Long atendProfId) {
        List<EncaminhamentoExternoTransport> encaminhamentoTransports = new ArrayList<>();
        if (encaminhamentos != null && !encaminhamentos.isEmpty()) {
            getEncaminhamento(encaminhamentos, condutas, encaminhamentoTransports);
        }
        getGuiaEncaminhamentos(atendProfId, encaminhamentoTransports);
        faiChildTransp.setEncaminhamentos(encaminhamentoTransports);
    }

    /**
     * Each referral is exported with its SISREG specialty, optional CIAP2 and CID-10 hypotheses
     * and its risk classification.
     */
    private void getEncaminhamento(List<Encaminhamento> encaminhamentos, List<Long> condutas,
            List<EncaminhamentoExternoTransport> encaminhamentoTransports) {
        for (Encaminhamento encaminhamento : encaminhamentos) {
            // When the specialty maps to a CDS conduct, that conduct's referral type is added to
            // the shared conduct list unless it is already there. Two referrals of the same type
            // therefore add it once.
            if (encaminhamento.getEspecialidadeSisreg().getCdsConduta() != null) {
                if (!condutas.contains(encaminhamento.getEspecialidadeSisreg().getCdsConduta().getTipoEncaminhamento().getId())) {
                    condutas.add(encaminhamento.getEspecialidadeSisreg().getCdsConduta().getTipoEncaminhamento().getId());
                }
            }
            encaminhamentoTransports.add( //
                    EncaminhamentoExternoTransport.builder() //
                            .especialidade(Long.valueOf(encaminhamento.getEspecialidadeSisreg().getId())) //
                            .hipoteseDiagnosticoCiap2(encaminhamento.getHipoteseDiagnosticoCiap() != null
                                    ? encaminhamento.getHipoteseDiagnosticoCiap().getCodigoCiap()
                                    : null) //
                            .hipoteseDiagnosticoCid10(encaminhamento.getHipoteseDiagnosticoCid10() != null
                                    ? encaminhamento.getHipoteseDiagnosticoCid10().getCodigoCid10()
                                    : null) //
                            .classificacaoRisco(Long.valueOf(encaminhamento.getClassificacaoRiscoEncaminhamento().getId())) //
                            .build());
        }
    }

    /**
     * Guides are fetched by session id and become referral transports with hypotheses, priority
     * classification and CBO, but with no specialty or risk classification.
     */
    private void getGuiaEncaminhamentos(Long atendProfId, List<EncaminhamentoExternoTransport> encaminhamentoTransports) {
        List<GuiaEncaminhamento> guiasEncaminhamento = new JPAQuery(em) //
                .from(QGuiaEncaminhamento.guiaEncaminhamento) //
                .where(QGuiaEncaminhamento.guiaEncaminhamento.atendimentoProfissional().id.eq(atendProfId)) //
                .listResults(QGuiaEncaminhamento.guiaEncaminhamento).getResults();

        for (GuiaEncaminhamento guiaEncaminhamento : guiasEncaminhamento) {
            EncaminhamentoExternoTransport encaminhamentoTransport = new EncaminhamentoExternoTransport();
            Ciap ciap = guiaEncaminhamento.getCiap();
            Cid10 cid10 = guiaEncaminhamento.getCid10();
            // CIAP, CID-10 and CBO are loaded again by id through the EntityManager to read their
            // codes. A missing CIAP or CID-10 on the guide leaves that hypothesis null.
            encaminhamentoTransport
                    .setHipoteseDiagnosticoCiap2(ciap != null ? em.find(Ciap.class, ciap.getId()).getCodigoCiap() : null);

            encaminhamentoTransport
                    .setHipoteseDiagnosticoCid10(cid10 != null ? em.find(Cid10.class, Long.valueOf(cid10.getId())).getCodigoCid10() : null);

            encaminhamentoTransport.setClassificacaoPrioridade(guiaEncaminhamento.getClassificacaoPrioridade().getId());
            encaminhamentoTransport.setCboCodigo_2002(em.find(Cbo.class, guiaEncaminhamento.getCbo().getId()).getCbo2002());
            encaminhamentoTransports.add(encaminhamentoTransport);
        }
    }

    /**
     * Returns null when the session has no IVCF. Otherwise it copies the result, converts the
     * result date with DateUtils.asDate and copies each thirteen group flag one to one.
     */
    private IvcfTransport getIvcf(Long atendProfId) {
        Ivcf ivcf = new JPAQuery(em) //
                .from(QIvcf.ivcf) //
                .where(QIvcf.ivcf.atendimentoProfissionalId.eq(atendProfId)) //
                .uniqueResult(QIvcf.ivcf);

        if (ivcf != null) {
            IvcfTransport ivcfTransport = new IvcfTransport();
            ivcfTransport.setResultado(ivcf.getResultado());
            ivcfTransport.setDataResultado(DateUtils.asDate(ivcf.getDataResultado()));

            ivcfTransport.setHasSgIdade(ivcf.getHasSgIdade());
            ivcfTransport.setHasSgPercepcaoSaude(ivcf.getHasSgPercepcaoSaude());
            ivcfTransport.setHasSgAvdInstrumental(ivcf.getHasSgAvdInstrumental());
            ivcfTransport.setHasSgAvdBasica(ivcf.getHasSgAvdBasica());
            ivcfTransport.setHasSgCognicao(ivcf.getHasSgCognicao());
            ivcfTransport.setHasSgHumor(ivcf.getHasSgHumor());
            ivcfTransport.setHasSgAlcancePreensaoPinca(ivcf.getHasSgAlcancePreensaoPinca());
            ivcfTransport.setHasSgCapAerobicaMuscular(ivcf.getHasSgCapAerobicaMuscular());
            ivcfTransport.setHasSgMarcha(ivcf.getHasSgMarcha());
            ivcfTransport.setHasSgContinencia(ivcf.getHasSgContinencia());
            ivcfTransport.setHasSgVisao(ivcf.getHasSgVisao());
            ivcfTransport.setHasSgAudicao(ivcf.getHasSgAudicao());
            ivcfTransport.setHasSgComorbidade(ivcf.getHasSgComorbidade());
            return ivcfTransport;
        }
        return null;
    }

    /**
     * Only tells whether any M-CHAT row exists for the session, without loading it.
     */
    private boolean isMchatPreenchido(Long atendProfId) {
        return new JPAQuery(em) //
                .from(QMchat.mchat) //
                .where(QMchat.mchat.atendimentoProfissional().id.eq(atendProfId)) //
                .exists();
    }
}
