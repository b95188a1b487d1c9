/*
 * Builds the export payload for one individual care record: a master transport that carries the
 * given multi-placement header and exactly one child filled from a professional care entity and
 * the citizen. The public method sets the simple fields, then calls the private helpers. Those
 * helpers use the injected EntityManager for JPAQuery lookups of breastfeeding type, history
 * counts, pre-natal data, exam codes, referral guides, the RNDS identifier and the placement that
 * closed an observation. One ordering matters: the conduct id list is built first, then the
 * referral loader may append to it, and only then is it stored on the child.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v620;

import br.gov.braretro.common.utils.EsusUtils;
import br.gov.braretro.common.utils.date.EsusDataUtil;
import br.gov.bradebex.esus.ExameToTransportUtils;
import br.gov.bradebex.esus.atendimento.puericultura.PuericulturaGestacaoCiapCidEnum;
import br.gov.bradebex.esus.atendimento.puericultura.TipoAleitamentoMaterno;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.MedicoesTransportUtils;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.ProblemaCondicaoTransportLoader;
import br.gov.bradebex.esus.cds.common.api.enums.atendimentoindividual.StatusExameDbEnum;
import br.gov.bradebex.esus.cds.common.api.enums.common.CdsTurnoDbEnum;
import br.gov.bradebex.esus.cds.transport.dto.common.EncaminhamentoExternoTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.LotacaoHeaderTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.MedicamentoTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.MedicoesTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.OutrosSiaTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.ProblemaCondicaoTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.ResultadosExameTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.VariasLotacoesHeaderTransport;
import br.gov.bradebex.esus.cds.v630.dto.atendimentoindividual.V630FichaAtendimentoIndividualChildTransport;
import br.gov.bradebex.esus.cds.v630.dto.atendimentoindividual.V630FichaAtendimentoIndividualMasterTransport;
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
import br.gov.bradebex.esus.model.res.exame.QExameRequisitado;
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
import br.ufsc.bridge.pec.model.procedimento.QProcedimento;
import br.ufsc.bridge.pec.model.profissional.QProfissional;
import br.ufsc.bridge.pec.model.unidadesaude.QUnidadeSaude;

import com.mysema.query.jpa.impl.JPAQuery;
import com.mysema.query.types.expr.BooleanExpression;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Spring bean whose Lombok-generated constructor takes all five final fields in declaration order.
 */
@Component
@AllArgsConstructor
public class V620EsusPecFichaAtendimentoIndividual {

    /**
     * Shared by every JPAQuery and em.find in this class, so all lookups run in the caller's
     * persistence context.
     */
    private final EntityManager em;

    private final ExameResultadoService exameResultadoService;

    private final ReceitaServiceImpl receitaService;

    private final InstrumentationService instrumentationService;

    private final ProblemaCondicaoTransportLoader problemaCondicaoTransportLoader;

    /**
     * Result is a master transport whose child list holds exactly one child; temGravidez is read
     * only to decide whether gestational age is computed.
     */
    public V630FichaAtendimentoIndividualMasterTransport getAtendimentoIndividual(AtendimentoProfissional atendimentoProfissional,
                                                                                  Cidadao cidadao, boolean temGravidez,
                                                                                  VariasLotacoesHeaderTransport variasLotacoesHeaderTransport) {
        // The sheet UUID is the care entity's own UUID and the origin is always marked as PEC.
        V630FichaAtendimentoIndividualMasterTransport transport = new V630FichaAtendimentoIndividualMasterTransport();
        transport.setHeaderTransport(variasLotacoesHeaderTransport);
        transport.setUuidFicha(atendimentoProfissional.getUuid());
        transport.setTpCdsOrigem(CdsOrigemEnum.PEC.getId());

        final List<V630FichaAtendimentoIndividualChildTransport> childList = new ArrayList<>();
        final V630FichaAtendimentoIndividualChildTransport fai = new V630FichaAtendimentoIndividualChildTransport();

        // With no citizen, CNS, CPF, sex and birth date stay unset. Sex is derived from both the
        // recorded sex and the gender identity, and the birth date is moved to midday.
        if (cidadao != null) {
            fai.setCns(cidadao.getCns());
            fai.setCpfCidadao(cidadao.getCpf());
            fai.setSexo(SexoByIdentidadeGeneroHelper.getSexoId(cidadao.getSexo(), cidadao.getIdentidadeGeneroDbEnum()));
            fai.setDataNascimento(EsusDataUtil.getMiddayDate(cidadao.getDataNascimento()));
        }

        fai.setLocalDeAtendimento(atendimentoProfissional.getAtendimento().getLocalAtendimento().getId());
        // The shift is derived from the start time; when no shift matches, the turno field is left
        // unset.
        final CdsTurnoDbEnum turno = CdsTurnoDbEnum.getTurnoByHora(atendimentoProfissional.getDataHorarioInicio());

        if (turno != null) {
            fai.setTurno(turno.getId());
        }

        // Care type is chosen in order: an explicit type when present, otherwise initial-listening
        // care maps to ESCUTA_INICIAL_ORIENTACAO, and anything else falls back to CONSULTA_NO_DIA.
        if (atendimentoProfissional.getTipoAtendimento() != null) {
            final TipoAtendimentoDbEnum tipoAtendimentoDbEnum = TipoAtendimentoDbEnum.getEnumById(atendimentoProfissional.getTipoAtendimento().getId());
            fai.setTipoAtendimento(tipoAtendimentoDbEnum.getId());
        } else if (atendimentoProfissional.getTipoAtendimentoProfissional().getId().equals(TipoAtendimentoProfissionalEnum.ESCUTA_INICIAL.getId())) {
            fai.setTipoAtendimento(TipoAtendimentoDbEnum.ESCUTA_INICIAL_ORIENTACAO.getId());
        } else {
            fai.setTipoAtendimento(TipoAtendimentoDbEnum.CONSULTA_NO_DIA.getId());
        }

        if (atendimentoProfissional.getTipoParticipacaoCidadao() != null) {
            fai.setTipoParticipacaoCidadao(atendimentoProfissional.getTipoParticipacaoCidadao().getId());
        }

        if (atendimentoProfissional.getTipoParticipacaoProfissionalConvidado() != null) {
            fai.setTipoParticipacaoProfissionalConvidado(atendimentoProfissional.getTipoParticipacaoProfissionalConvidado().getId());
        }

        // Stays null unless a measurement that is not flagged as previous supplies it; it later
        // feeds the DUM field and the gestational age.
        Date dum = null;
        List<Medicao> medicoes = atendimentoProfissional.getMedicoes();

        if (medicoes != null && !medicoes.isEmpty()) {
            MedicoesTransport medicoesTransport = MedicoesTransportUtils.load(medicoes);
            fai.setMedicoes(medicoesTransport);
            // Every measurement not flagged as previous overwrites the vaccination flag and DUM,
            // so the last one in list order wins; a null flag counts as current. Example: [current
            // A, previous B, current C] leaves C's values.
            for (Medicao medicao : medicoes) {
                if (!Boolean.TRUE.equals(medicao.getMedicaoAnterior())) {
                    fai.setVacinaEmDia(EsusUtils.stringToBoolean(medicao.getValorVacinacaoEmDia()));
                    dum = medicao.getDum();
                }
            }
        }

        // For puericultura care, the breastfeeding type is read from the puericultura row that has
        // the same care id; with no row or no value, the field stays unset.
        if (atendimentoProfissional.getTipoAtendimentoProfissional().getId()
                .equals(TipoAtendimentoProfissionalEnum.PUERICULTURA.getId())) {
            QAtendimentoProfissionalPuericultura atendProfPuericultura = QAtendimentoProfissionalPuericultura.atendimentoProfissionalPuericultura;
            TipoAleitamentoMaterno tipoAleitamentoMaterno = new JPAQuery(em).from(atendProfPuericultura)
                    .where(atendProfPuericultura.atendProf().id.eq(atendimentoProfissional.getId()))
                    .uniqueResult(atendProfPuericultura.aleitamentoMaterno);

            if (tipoAleitamentoMaterno != null) {
                fai.setAleitamentoMaterno(tipoAleitamentoMaterno.getId());
            }
        }

        // Evolution ids, the record id and the care id go to the loader, and its results are
        // appended to the child's existing problem list.
        List<Long> problemasEvolucoesIds = atendimentoProfissional.getProblemaEvolucoes().stream()
                .map(ProblemaEvolucao::getId)
                .collect(Collectors.toList());

        List<ProblemaCondicaoTransport> problemasCondicoes = problemaCondicaoTransportLoader
                .getProblemasCondicoesTransport(atendimentoProfissional.getAtendimento().getProntuarioId(),
                        atendimentoProfissional.getId(), problemasEvolucoesIds);

        fai.getProblemasCondicoes().addAll(problemasCondicoes);

        // Puericultura care also appends a fixed problem carrying the puericultura CIAP code,
        // marked as evaluated, after the loaded problems.
        if (atendimentoProfissional.getTipoAtendimentoProfissional().getId()
                .equals(TipoAtendimentoProfissionalEnum.PUERICULTURA.getId())) {
            QAtendimentoProfissionalPuericultura atendProfPuericultura = QAtendimentoProfissionalPuericultura.atendimentoProfissionalPuericultura;
            TipoAleitamentoMaterno tipoAleitamentoMaterno = new JPAQuery(em).from(atendProfPuericultura)
                    .where(atendProfPuericultura.atendProf().id.eq(atendimentoProfissional.getId()))
                    .uniqueResult(atendProfPuericultura.aleitamentoMaterno);

            if (tipoAleitamentoMaterno != null) {
                fai.setAleitamentoMaterno(tipoAleitamentoMaterno.getId());
            }

            ProblemaCondicaoTransport problemaCondicao = new ProblemaCondicaoTransport();
            problemaCondicao.setCiap(PuericulturaGestacaoCiapCidEnum.CIAP2_CDS_PUERICULTURA);
            problemaCondicao.setIsAvaliado(true);
            fai.getProblemasCondicoes().add(problemaCondicao);
        }

        // Fills the child's exam list from requested and result-bearing exams; see the merge rule
        // in the helper below.
        marqueExamesAtendimentoIndividual(fai, atendimentoProfissional);

        if (atendimentoProfissional.getRacionalidadeSaude() != null) {
            fai.setRacionalidadeSaude(atendimentoProfissional.getRacionalidadeSaude().getId());
        }

        // The history row for this care is loaded once and reused for both previous-pregnancy and
        // birth counts; it may be null, which leaves both counts null.
        final Long atendProfId = atendimentoProfissional.getId();
        AntecedenteHistorico antecedenteHistoricoEntity = new JPAQuery(em).from(QAntecedenteHistorico.antecedenteHistorico)
                .where(QAntecedenteHistorico.antecedenteHistorico.atendProf().id.eq(atendProfId))
                .uniqueResult(QAntecedenteHistorico.antecedenteHistorico);

        // DUM is taken from the measurements above and moved to noon before it is stored.
        fai.setDumDaGestante(DateUtils.atNoon(dum));
        fai.setNuGestasPrevias(getValorAntecedenteItem(antecedenteHistoricoEntity, AntecedenteTipoItemDbEnum.GESTACAO));
        fai.setNuPartos(getValorAntecedenteItem(antecedenteHistoricoEntity, AntecedenteTipoItemDbEnum.PARTO));

        // Gestational age is set only when a DUM exists and the caller reports a pregnancy; it is
        // measured from the DUM to the care end time.
        if (dum != null && temGravidez) {
            int idadeGestacional = EsusDataUtil.getDiferencaEmSemanas(dum, atendimentoProfissional.getDataHorarioFim());
            fai.setIdadeGestacional(idadeGestacional);
        }

        // For pre-natal care, the pre-natal row shares the care id. When that row is missing, the
        // event is only counted through instrumentation and planned-pregnancy stays unset.
        if (atendimentoProfissional.getTipoAtendimentoProfissional().getId()
                .equals(TipoAtendimentoProfissionalEnum.PRE_NATAL.getId())) {
            AtendimentoProfissionalPreNatal preNatal = em.find(AtendimentoProfissionalPreNatal.class, atendProfId);

            if(preNatal != null) {
                fai.setStGravidezPlanejada(preNatal.getGravidezPlanejada());
            } else {
                instrumentationService.executeCountMeasuring("Envio Dados: Atendimento profissional de pr\u00e9-natal sem registro correspondente na TB_ATEND_PROF_PRE_NATAL");
            }

        }

        fai.setMedicamentos(receitaService.getMedicamentosTransport(atendimentoProfissional.getId()));

        // For interval-type frequency, quantity and unit of measure are cleared on each medication
        // transport.
        for (MedicamentoTransport medicamentoTransport : fai.getMedicamentos()) {
            if (TipoFrequenciaDbEnum.INTERVALO.getId().equals(medicamentoTransport.getDoseFrequenciaTipo())) {
                medicamentoTransport.setDoseFrequenciaQuantidade(null);
                medicamentoTransport.setDoseFrequenciaUnidadeMedida(null);
            }
        }

        // The list must stay mutable and be built before the referrals are loaded, because loading
        // the referrals can append conduct ids to it before it is stored on the child.
        final List<Long> condutas = getCondutas(atendimentoProfissional.getConduta());
        loadEncaminhamentos(fai, atendimentoProfissional.getEncaminhamentos(), condutas, atendProfId);
        fai.setCondutas(condutas);

        // Only exams with a specific exam detail produce a result transport; the others are
        // skipped. The result value comes from the shared exam utility backed by the exam result
        // service.
        if (atendimentoProfissional.getExamesResultados() != null && !atendimentoProfissional.getExamesResultados().isEmpty()) {
            List<ResultadosExameTransport> exameTransports = new ArrayList<>();

            for (ExameRequisitado exameRequisitado : atendimentoProfissional.getExamesResultados()) {
                if (exameRequisitado.getProcedimentoExameDetalheEspecifico() != null) {
                    exameTransports.add(ResultadosExameTransport.builder()
                            .exame(exameRequisitado.getProcedimento().getCodigoMS())
                            .dataSolicitacao(exameRequisitado.getDataSolicitacao())
                            .dataRealizacao(exameRequisitado.getDataRealizacao())
                            .dataResultado(exameRequisitado.getDataResultado())
                            .resultadoExame(ExameToTransportUtils.extractExameResultadoEspecifico(exameRequisitado, exameResultadoService))
                            .build());
                }
            }

            fai.setResultadosExames(exameTransports);
        }

        fai.setDataHoraInicialAtendimento(atendimentoProfissional.getDataHorarioInicio());
        fai.setDataHoraFinalAtendimento(atendimentoProfissional.getDataHorarioFim());
        // The RNDS identifier is looked up by the care UUID; with no matching send record it comes
        // back null.
        fai.setUuidRnds(getUuidRnds(atendimentoProfissional.getUuid()));

            // The observation flag is true exactly when a closing placement is found, and only
            // then is its header attached.
            Lotacao finalizador = getLotacaoFinalizadoraObservacao(atendimentoProfissional.getId());
            boolean isFinalizadorNotNull = finalizador != null;
            fai.setFicouEmObservacao(isFinalizadorNotNull);
            if (isFinalizadorNotNull) {
                fai.setFinalizadorObservacao(createLotacaoHeaderTransportForFinalizadorObservacao(finalizador));
            }

        childList.add(fai);

        transport.setAtendimentosIndividuais(childList);
        return transport;
    }


    /**
     * Copies CNES, professional CNS and the CBO 2002 code from the placement; the INE is set only
     * when the placement has a team.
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
     * Matches send records by care UUID and the individual-care record type and returns their RNDS
     * id; Querydsl uniqueResult yields null when no row matches.
     */
    private String getUuidRnds(String uuidAtendimento) {
        return new JPAQuery(em).from(QEnvioRnds.envioRnds)
            .where(QEnvioRnds.envioRnds.coUnicoAtendProf.eq(uuidAtendimento).and(QEnvioRnds.envioRnds.tipoRegistro.eq(
                    TipoRegistroRndsEnum.ATENDIMENTO_INDIVIDUAL))).uniqueResult(QEnvioRnds.envioRnds.idUnicoRnds);
    }

    /**
     * Merges requested and result exam codes into one entry per code. Example: requested [A, B]
     * and results [B, C] give A{SOLICITADO}, B{SOLICITADO, AVALIADO}, C{AVALIADO}. The output
     * order follows HashMap iteration, not query order.
     */
    @SuppressWarnings("unchecked")
    private void marqueExamesAtendimentoIndividual(final V630FichaAtendimentoIndividualChildTransport aba,
                                                   final AtendimentoProfissional atendimentoProfissional) {

        Map<String, OutrosSiaTransport> sias = new HashMap<>();
        List<String> codsExame = getExames(true, atendimentoProfissional.getId());

        for (String exame : codsExame) {
            OutrosSiaTransport outroSia = new OutrosSiaTransport();
            outroSia.setCodigoExame(exame);
            outroSia.getSolicitadoAvaliado().add(StatusExameDbEnum.SOLICITADO.getId());
            // A code repeated among requested exams replaces its earlier entry, so it still
            // carries one SOLICITADO.
            sias.put(exame, outroSia);
        }

        codsExame = getExames(false, atendimentoProfissional.getId());
        for (String exame : codsExame) {
            // A code repeated among result exams reaches this branch again and gains another
            // AVALIADO on the same entry.
            if (sias.containsKey(exame)) {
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
     * With solicitado true, it matches exams requested in this care that have an exam requisition;
     * with false, it matches exams whose result was recorded in this care. It returns the joined
     * procedure's MS code for each row, so repeats are possible.
     */
    @SuppressWarnings("unchecked")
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
     * Returns the item's text as an Integer, or null when there is no history, no item of that
     * type, or only blank text; non-numeric text makes Integer.valueOf throw
     * NumberFormatException.
     */
    private Integer getValorAntecedenteItem(final AntecedenteHistorico antecedente, final AntecedenteTipoItemDbEnum tipo) {
        if (antecedente != null) {
            AntecedenteItem item = AntecedenteHistoricoHelper.get(antecedente.getItens(), tipo);
            if (item != null && StringUtils.isNotBlank(item.getValorString())) {
                return Integer.valueOf(item.getValorString());
            }
        }
        return null;
    }

    /**
     * Returns a new ArrayList of conduct ids, which the referral step may extend later.
     */
    private List<Long> getCondutas(Set<CdsConduta> condutasAtendimento) {
        List<Long> tiposCondutas = new ArrayList<Long>();
        for (CdsConduta conduta : condutasAtendimento) {
            tiposCondutas.add(conduta.getId());
        }
        return tiposCondutas;
    }

    /**
     * Starts from the observation link whose id equals the care id. It follows the observation to
     * its closing care and to that care's placement, then returns the placement. The left joins
     * keep the row when links are missing, so the result is null when there is no closing care;
     * singleResult returns the first row.
     */
    private Lotacao getLotacaoFinalizadoraObservacao(Long atendProfId) {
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
            .where(
                QAtendProfissionalObservacao.atendProfissionalObservacao.id.eq(atendProfId)
            ).singleResult(QLotacao.lotacao);
    }

    /**
     * Regulated referrals are added first and referral guides after them; the list is always set
     * on the child, even when empty.
     */
    private void loadEncaminhamentos(V630FichaAtendimentoIndividualChildTransport faiChildTransp,
                                     List<Encaminhamento> encaminhamentos, List<Long> condutas, Long atendProfId) {
        List<EncaminhamentoExternoTransport> encaminhamentoTransports = new ArrayList<>();
        if (encaminhamentos != null && !encaminhamentos.isEmpty()) {
            getEncaminhamento(encaminhamentos, condutas, encaminhamentoTransports);
        }
        getGuiaEncaminhamentos(atendProfId, encaminhamentoTransports);
        faiChildTransp.setEncaminhamentos(encaminhamentoTransports);
    }

    private void getEncaminhamento(List<Encaminhamento> encaminhamentos,
                                   List<Long> condutas,
                                   List<EncaminhamentoExternoTransport> encaminhamentoTransports) {
        // When the specialty has a CDS conduct, its referral-type id is added to the conduct list
        // unless already present, so repeated specialties add it once.
        for (Encaminhamento encaminhamento : encaminhamentos) {
            if (encaminhamento.getEspecialidadeSisreg().getCdsConduta() != null &&
                    !condutas.contains(encaminhamento.getEspecialidadeSisreg().getCdsConduta().getTipoEncaminhamento().getId())) {
                condutas.add(encaminhamento.getEspecialidadeSisreg().getCdsConduta().getTipoEncaminhamento().getId());
            }

            // Specialty and risk ids are widened to Long; CIAP and CID codes are set only when
            // those diagnoses exist.
            encaminhamentoTransports.add(EncaminhamentoExternoTransport.builder()
                    .especialidade(Long.valueOf(encaminhamento.getEspecialidadeSisreg().getId()))
                    .hipoteseDiagnosticoCiap2(
                            encaminhamento.getHipoteseDiagnosticoCiap() != null ? encaminhamento.getHipoteseDiagnosticoCiap().getCodigoCiap() : null)
                    .hipoteseDiagnosticoCid10(
                            encaminhamento.getHipoteseDiagnosticoCid10() != null ? encaminhamento.getHipoteseDiagnosticoCid10().getCodigoCid10() : null)
                    .classificacaoRisco(Long.valueOf(encaminhamento.getClassificacaoRiscoEncaminhamento().getId()))
                    .build());
        }
    }

    /**
     * Each guide tied to this care becomes a transport with CIAP and CID codes, priority and CBO
     * 2002 code; no specialty is set on these.
     */
    private void getGuiaEncaminhamentos(Long atendProfId,
                                        List<EncaminhamentoExternoTransport> encaminhamentoTransports) {
        final List<GuiaEncaminhamento> guiasEncaminhamento = new JPAQuery(em)
                .from(QGuiaEncaminhamento.guiaEncaminhamento)
                .where(QGuiaEncaminhamento.guiaEncaminhamento.atendimentoProfissional().id.eq(atendProfId))
                .listResults(QGuiaEncaminhamento.guiaEncaminhamento)
                .getResults();

        for (GuiaEncaminhamento guiaEncaminhamento : guiasEncaminhamento) {
            final EncaminhamentoExternoTransport encaminhamentoTransport = new EncaminhamentoExternoTransport();
            Ciap ciap    = guiaEncaminhamento.getCiap();
            Cid10 cid10  = guiaEncaminhamento.getCid10();
            // The diagnosis and CBO codes are read from entities reloaded by id through em.find
            // rather than from the guide's own references.
            encaminhamentoTransport.setHipoteseDiagnosticoCiap2
                    (ciap != null ? em.find(Ciap.class, ciap.getId()).getCodigoCiap() : null);
            encaminhamentoTransport
                    .setHipoteseDiagnosticoCid10(cid10 != null ? em.find(Cid10.class, cid10.getId()).getCodigoCid10() : null);
            encaminhamentoTransport.setClassificacaoPrioridade(guiaEncaminhamento.getClassificacaoPrioridade().getId());
            encaminhamentoTransport.setCboCodigo_2002(em.find(Cbo.class, guiaEncaminhamento.getCbo().getId()).getCbo2002());

            encaminhamentoTransports.add(encaminhamentoTransport);
        }
    }

}
