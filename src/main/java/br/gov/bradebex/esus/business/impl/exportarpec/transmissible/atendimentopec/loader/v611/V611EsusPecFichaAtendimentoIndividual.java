/*
 * Builds the individual-care record (one master transport with one child entry) that is exported
 * for a single professional attendance. Fields are read from the AtendimentoProfissional entity
 * and its patient, and JPA queries fill in the rest: breastfeeding, pregnancy history, exams, the
 * RNDS identifier, referral guides and the professional who closed an observation.
 * getAtendimentoIndividual drives the whole flow and calls the private helpers in a fixed order.
 * The conduct-id list is shared: it is built first, referrals append to it, and only then is it
 * placed on the child. Nothing is persisted; the EntityManager is used only for reads.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v611;

import br.gov.braretro.common.utils.EsusUtils;
import br.gov.braretro.common.utils.date.EsusDataUtil;
import br.gov.bradebex.esus.ExameToTransportUtils;
import br.gov.bradebex.esus.atendimento.puericultura.PuericulturaGestacaoCiapCidEnum;
import br.gov.bradebex.esus.atendimento.puericultura.TipoAleitamentoMaterno;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.MedicoesTransportUtils;
import br.gov.bradebex.esus.cds.common.api.enums.atendimentoindividual.StatusExameDbEnum;
import br.gov.bradebex.esus.cds.common.api.enums.common.CdsTurnoDbEnum;
import br.gov.bradebex.esus.cds.transport.dto.atendimentoindividual.ProblemaCondicaoAvaliacaoAITransport;
import br.gov.bradebex.esus.cds.transport.dto.common.EncaminhamentoExternoTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.LotacaoHeaderTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.MedicamentoTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.MedicoesTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.OutrosSiaTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.ResultadosExameTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.VariasLotacoesHeaderTransport;
import br.gov.bradebex.esus.cds.v611.transport.dto.atendimentoindividual.V611FichaAtendimentoIndividualChildTransport;
import br.gov.bradebex.esus.cds.v611.transport.dto.atendimentoindividual.V611FichaAtendimentoIndividualMasterTransport;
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

import javax.persistence.EntityManager;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class V611EsusPecFichaAtendimentoIndividual {
    private final EntityManager em;
    private final ExameResultadoService exameResultadoService;
    private final ReceitaServiceImpl receitaService;
    private final InstrumentationService instrumentationService;

    /**
     * Returns a master transport whose child list always holds exactly one entry. The attendance,
     * its local de atendimento and its tipoAtendimentoProfissional must be non-null, because they
     * are read without checks. A null cidadao only leaves CNS, CPF, sex and birth date unset.
     * temGravidez controls only whether gestational age is computed.
     */
    public V611FichaAtendimentoIndividualMasterTransport getAtendimentoIndividual(AtendimentoProfissional atendimentoProfissional,
                                                                                  Cidadao cidadao, boolean temGravidez, VariasLotacoesHeaderTransport variasLotacoesHeaderTransport) {
        V611FichaAtendimentoIndividualMasterTransport transport = new V611FichaAtendimentoIndividualMasterTransport();

        transport.setHeaderTransport(variasLotacoesHeaderTransport);
        transport.setUuidFicha(atendimentoProfissional.getUuid());
        transport.setTpCdsOrigem(CdsOrigemEnum.PEC.getId());

        List<V611FichaAtendimentoIndividualChildTransport> childList = new ArrayList<>();
        V611FichaAtendimentoIndividualChildTransport faiChildTransp = new V611FichaAtendimentoIndividualChildTransport();
        if (cidadao != null) {
            faiChildTransp.setCns(cidadao.getCns());
            faiChildTransp.setCpfCidadao(cidadao.getCpf());
            faiChildTransp.setSexo(SexoByIdentidadeGeneroHelper.getSexoId(cidadao.getSexo(), cidadao.getIdentidadeGeneroDbEnum()));
            faiChildTransp.setDataNascimento(EsusDataUtil.getMiddayDate(cidadao.getDataNascimento()));
        }
        // The care location is read without a null check, so it must always be present.
        faiChildTransp.setLocalDeAtendimento(atendimentoProfissional.getAtendimento().getLocalAtendimento().getId());

        // The shift is derived from the start time. When no shift matches, the field is left unset
        // instead of failing.
        CdsTurnoDbEnum turno = CdsTurnoDbEnum.getTurnoByHora(atendimentoProfissional.getDataHorarioInicio());
        if (turno != null) {
            faiChildTransp.setTurno(turno.getId());
        }

        // An explicit care type wins. Otherwise the type is inferred from the professional
        // attendance type: an initial listening attendance maps to ESCUTA_INICIAL_ORIENTACAO, and
        // anything else falls back to CONSULTA_NO_DIA.
        if (atendimentoProfissional.getTipoAtendimento() != null) {
            TipoAtendimentoDbEnum tipoAtendimentoDbEnum = TipoAtendimentoDbEnum.getEnumById(atendimentoProfissional.getTipoAtendimento().getId());
            faiChildTransp.setTipoAtendimento(tipoAtendimentoDbEnum.getId());
        } else {
            if (atendimentoProfissional.getTipoAtendimentoProfissional().getId().equals(TipoAtendimentoProfissionalEnum.ESCUTA_INICIAL.getId())) {
                faiChildTransp.setTipoAtendimento(TipoAtendimentoDbEnum.ESCUTA_INICIAL_ORIENTACAO.getId());
            } else {
                faiChildTransp.setTipoAtendimento(TipoAtendimentoDbEnum.CONSULTA_NO_DIA.getId());
            }
        }

        if (atendimentoProfissional.getTipoParticipacaoCidadao() != null) {
            faiChildTransp.setTipoParticipacaoCidadao(atendimentoProfissional.getTipoParticipacaoCidadao().getId());
        }

        if (atendimentoProfissional.getTipoParticipacaoProfissionalConvidado() != null) {
            faiChildTransp.setTipoParticipacaoProfissionalConvidado(atendimentoProfissional.getTipoParticipacaoProfissionalConvidado().getId());
        }

        // dum stays null unless a current measurement supplies one. It feeds both the pregnant
        // patient's DUM field and the gestational-age calculation further down.
        Date dum = null;
        List<Medicao> medicoes = atendimentoProfissional.getMedicoes();
        if (medicoes != null && !medicoes.isEmpty()) {
            MedicoesTransport medicoesTransport = MedicoesTransportUtils.load(medicoes);
            faiChildTransp.setMedicoes(medicoesTransport);

            // Every measurement is still sent through medicoesTransport, but vaccination status
            // and DUM come only from measurements not flagged as previous. Each such measurement
            // overwrites the values before it, so the last one in list order wins. Example: with
            // [current A, previous B, current C], C's values are kept, even if C has a null DUM.
            for (Medicao medicao : medicoes) {
                if (!Boolean.TRUE.equals(medicao.getMedicaoAnterior())) {
                    faiChildTransp.setVacinaEmDia(EsusUtils.stringToBoolean(medicao.getValorVacinacaoEmDia()));
                    dum = medicao.getDum();
                }
            }
        }

        // For childcare attendances, the breastfeeding type is looked up in the childcare table,
        // which is expected to hold at most one row per attendance. If no row exists, the field is
        // left empty.
        if (atendimentoProfissional.getTipoAtendimentoProfissional().getId().equals(TipoAtendimentoProfissionalEnum.PUERICULTURA.getId())) {
            QAtendimentoProfissionalPuericultura atendProfPuericultura = QAtendimentoProfissionalPuericultura.atendimentoProfissionalPuericultura;
            TipoAleitamentoMaterno tipoAleitamentoMaterno = new JPAQuery(em)//
                .from(atendProfPuericultura)//
                .where(atendProfPuericultura.atendProf().id.eq(atendimentoProfissional.getId()))//
                .uniqueResult(atendProfPuericultura.aleitamentoMaterno);

            if (tipoAleitamentoMaterno != null) {
                faiChildTransp.setAleitamentoMaterno(tipoAleitamentoMaterno.getId());
            }

            // Childcare attendances always report a fixed childcare CIAP code as the evaluated
            // condition. This is the only place in this flow that sets problemaCondicaoAvaliada.
            ProblemaCondicaoAvaliacaoAITransport problemaCondicaoAvaliada = new ProblemaCondicaoAvaliacaoAITransport();
            ArrayList<String> ciaps = new ArrayList<>();
            ciaps.add(PuericulturaGestacaoCiapCidEnum.CIAP2_CDS_PUERICULTURA);
            problemaCondicaoAvaliada.setCiaps(ciaps);
            faiChildTransp.setProblemaCondicaoAvaliada(problemaCondicaoAvaliada);
        }

        marqueExamesAtendimentoIndividual(faiChildTransp, atendimentoProfissional);

        if (atendimentoProfissional.getRacionalidadeSaude() != null) {
            faiChildTransp.setRacionalidadeSaude(atendimentoProfissional.getRacionalidadeSaude().getId());
        }

        Long atendProfId = atendimentoProfissional.getId();

        // Pregnancy history is expected to be unique per attendance. The result may be null, which
        // getValorAntecedenteItem tolerates by returning null counts.
        AntecedenteHistorico antecedenteHistoricoEntity = new JPAQuery(em)//
            .from(QAntecedenteHistorico.antecedenteHistorico)//
            .where(QAntecedenteHistorico.antecedenteHistorico.atendProf().id.eq(atendProfId))//
            .uniqueResult(QAntecedenteHistorico.antecedenteHistorico);

        faiChildTransp.setDumDaGestante(DateUtils.atNoon(dum));
        faiChildTransp.setNuGestasPrevias(getValorAntecedenteItem(antecedenteHistoricoEntity, AntecedenteTipoItemDbEnum.GESTACAO));
        faiChildTransp.setNuPartos(getValorAntecedenteItem(antecedenteHistoricoEntity, AntecedenteTipoItemDbEnum.PARTO));

        // Gestational age is computed in weeks from the DUM to the end of the attendance, and only
        // when a DUM was found and the caller says there is a pregnancy. Example: a DUM 70 days
        // before the end gives 10 weeks, assuming the utility counts whole weeks.
        if (dum != null && temGravidez) {
            int idadeGestacional = EsusDataUtil.getDiferencaEmSemanas(dum, atendimentoProfissional.getDataHorarioFim());
            faiChildTransp.setIdadeGestacional(idadeGestacional);
        }

        // The prenatal row is looked up with the same id as the professional attendance. When it
        // is missing, the planned-pregnancy flag stays unset and the inconsistency is only counted
        // through instrumentation, so the export carries on.
        if (atendimentoProfissional.getTipoAtendimentoProfissional().getId().equals(TipoAtendimentoProfissionalEnum.PRE_NATAL.getId())) {
            AtendimentoProfissionalPreNatal preNatal = em.find(AtendimentoProfissionalPreNatal.class, atendProfId);
            if (preNatal != null) {
                faiChildTransp.setStGravidezPlanejada(preNatal.getGravidezPlanejada());
            } else {
                instrumentationService.executeCountMeasuring(
                    "Envio Dados: Atendimento profissional de pré-natal sem registro correspondente na TB_ATEND_PROF_PRE_NATAL");
            }
        }

        // The loop requires the receita service to return a non-null list. For interval-type
        // frequencies, quantity and unit are cleared, so that only the interval fields describe
        // the dose.
        faiChildTransp.setMedicamentos(receitaService.getMedicamentosTransport(atendimentoProfissional.getId()));
        for (MedicamentoTransport medicamentoTransport : faiChildTransp.getMedicamentos()) {
            if (TipoFrequenciaDbEnum.INTERVALO.getId().equals(medicamentoTransport.getDoseFrequenciaTipo())) {
                medicamentoTransport.setDoseFrequenciaQuantidade(null);
                medicamentoTransport.setDoseFrequenciaUnidadeMedida(null);
            }
        }

        // Conduct ids are collected before referrals are processed, because loadEncaminhamentos
        // appends referral-type conduct ids to this same list. The list is placed on the child
        // only afterwards, so it carries those additions.
        List<Long> condutas = getCondutas(atendimentoProfissional.getConduta());

        loadEncaminhamentos(faiChildTransp, atendimentoProfissional.getEncaminhamentos(), condutas, atendProfId);

        faiChildTransp.setCondutas(condutas);

        // Only exam results that have a specific detail record are exported; the others are
        // silently skipped. The exam code is the procedure's MS code.
        if (atendimentoProfissional.getExamesResultados() != null && !atendimentoProfissional.getExamesResultados().isEmpty()) {
            List<ResultadosExameTransport> exameTransports = new ArrayList<>();
            for (ExameRequisitado exameRequisitado : atendimentoProfissional.getExamesResultados()) {
                if (exameRequisitado.getProcedimentoExameDetalheEspecifico() != null) {

                    exameTransports.add(ResultadosExameTransport.builder()//
                        .exame(exameRequisitado.getProcedimento().getCodigoMS())//
                        .dataSolicitacao(exameRequisitado.getDataSolicitacao())//
                        .dataRealizacao(exameRequisitado.getDataRealizacao())//
                        .dataResultado(exameRequisitado.getDataResultado())//
                        .resultadoExame(ExameToTransportUtils.extractExameResultadoEspecifico(exameRequisitado, exameResultadoService))//
                        .build());
                }
            }

            faiChildTransp.setResultadosExames(exameTransports);
        }

        faiChildTransp.setDataHoraInicialAtendimento(atendimentoProfissional.getDataHorarioInicio());
        faiChildTransp.setDataHoraFinalAtendimento(atendimentoProfissional.getDataHorarioFim());
        faiChildTransp.setUuidRnds(getUuidRnds(atendimentoProfissional.getUuid()));

        // Envio da informação que o registro do atendimento ficou em observação
        Lotacao finalizador = getLotacaoFinalizadoraObservacao(atendimentoProfissional.getId());

        // The observation flag is true exactly when a finalizing lotação was found. The finalizer
        // header is attached only in that case.
        boolean isFinalizadorNotNull = finalizador != null;

        faiChildTransp.setFicouEmObservacao(isFinalizadorNotNull);
        if (isFinalizadorNotNull) {
            faiChildTransp.setFinalizadorObservacao(
                createLotacaoHeaderTransportForFinalizadorObservacao(finalizador));
        }

        childList.add(faiChildTransp);
        transport.setAtendimentosIndividuais(childList);
        return transport;
    }

    /**
     * Envio da informação que o registro do atendimento ficou em observação<br>
     * Cria um LotacaoHeaderTransport a partir da lotação informada.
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
     * Returns the RNDS identifier recorded for this attendance UUID under the individual-care
     * record type. The result is null when no send has been registered, and at most one match is
     * expected.
     */
    private String getUuidRnds(String uuidAtendimento) {
        return new JPAQuery(em)
            .from(QEnvioRnds.envioRnds)
            .where(QEnvioRnds.envioRnds.coUnicoAtendProf.eq(uuidAtendimento)
                .and(QEnvioRnds.envioRnds.tipoRegistro.eq(TipoRegistroRndsEnum.ATENDIMENTO_INDIVIDUAL)))
            .uniqueResult(QEnvioRnds.envioRnds.idUnicoRnds);
    }

    /**
     * Merges requested and evaluated exams into one entry per MS procedure code. Example: code A
     * requested and evaluated becomes one entry with [SOLICITADO, AVALIADO]. Code B only evaluated
     * becomes [AVALIADO]. The list built from the HashMap values has no defined order.
     */
    private void marqueExamesAtendimentoIndividual(V611FichaAtendimentoIndividualChildTransport aba,
                                                   AtendimentoProfissional atendimentoProfissional) {
        // Marca os exames solicitados e avaliados
        Map<String, OutrosSiaTransport> sias = new HashMap<>();
        // Requested exams go in first, so an exam that was also evaluated ends up with SOLICITADO
        // before AVALIADO. A code repeated in this list replaces the earlier map entry, leaving
        // one entry.
        List<String> codsExame = getExames(true, atendimentoProfissional.getId());
        for (String exame : codsExame) {
            OutrosSiaTransport outroSia = new OutrosSiaTransport();
            outroSia.setCodigoExame(exame);
            outroSia.getSolicitadoAvaliado().add(StatusExameDbEnum.SOLICITADO.getId());
            sias.put(exame, outroSia);
        }

        codsExame = getExames(false, atendimentoProfissional.getId());
        for (String exame : codsExame) {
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
     * With solicitado=true, matches exams requested in this attendance that belong to an exam
     * requisition. With false, matches exams whose result was recorded in this attendance. Either
     * way it returns procedure MS codes, one per matching row, so duplicates are possible.
     */
    private List<String> getExames(boolean solicitado, Long atendProfId) {
        JPAQuery qry = new JPAQuery(em);
        QExameRequisitado exameRequisitado = QExameRequisitado.exameRequisitado;
        QProcedimento procedimento = QProcedimento.procedimento;
        qry.from(exameRequisitado).join(exameRequisitado.procedimento(), procedimento);

        BooleanExpression where = null;
        if (solicitado) {
            where = exameRequisitado.atendimentoProfissionalSolicitacao().id.eq(atendProfId)
                .and(exameRequisitado.requisicaoExame().isNotNull());
        } else {
            where = exameRequisitado.atendimentoProfissionalResultado().id.eq(atendProfId);
        }
        qry.where(where);

        return qry.list(procedimento.codigoMS);
    }

    /**
     * Returns null when there is no history, no item of that type, or a blank value. A non-blank
     * value must be a plain integer string, or Integer.valueOf throws NumberFormatException.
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
     * Converts each conduct's id to a Long in the set's iteration order. The result is a new
     * mutable list, so callers may append to it.
     */
    private List<Long> getCondutas(Set<CdsConduta> condutasAtendimento) {
        List<Long> tiposCondutas = new ArrayList<>();
        for (CdsConduta conduta : condutasAtendimento) {
            tiposCondutas.add(Long.valueOf(conduta.getId()));
        }
        return tiposCondutas;
    }

    /**
     * Envio da informação que o registro do atendimento ficou em observação<br>
     * Recupera a lotação do finalizador, se houver, a partir do id do atendimento profissional
     * informado para o fluxo de observação.
     */
    private Lotacao getLotacaoFinalizadoraObservacao(Long atendProfId) {
        QAtendimentoProfissional atendProf = new QAtendimentoProfissional("atendProf");
        return new JPAQuery(em)
            .from(QAtendProfissionalObservacao.atendProfissionalObservacao)//
            .leftJoin(QAtendimentoObservacao.atendimentoObservacao)//
            .on(QAtendimentoObservacao.atendimentoObservacao.id
                .eq(QAtendProfissionalObservacao.atendProfissionalObservacao.atendimentoObservacaoId))//
            .leftJoin(atendProf)//
            .on(QAtendimentoObservacao.atendimentoObservacao.atendProfFinalizadorId.eq(atendProf.id))//
            .leftJoin(QLotacao.lotacao)//
            .on(atendProf.lotacaoId.eq(QLotacao.lotacao.id))//
            .leftJoin(QUnidadeSaude.unidadeSaude)//
            .on(QUnidadeSaude.unidadeSaude.id.eq(QLotacao.lotacao.unidadeSaudeId))//
            .leftJoin(QProfissional.profissional)//
            .on(QProfissional.profissional.id.eq(QLotacao.lotacao.profissionalId))//
            .leftJoin(QCbo.cbo).on(QCbo.cbo.id.eq(QLotacao.lotacao.cboId))//
            .leftJoin(QEquipe.equipe)//
            .on(QEquipe.equipe.id.eq(QLotacao.lotacao.equipeId))//
            .where(QAtendProfissionalObservacao.atendProfissionalObservacao.id.eq(atendProfId))
            .singleResult(QLotacao.lotacao);
    }

    /**
     * Direct referrals are added first and shared-care guides after them, in one list. The list is
     * always set on the child, even when empty, so the transport never receives a null referral
     * list from here.
     */
    private void loadEncaminhamentos(V611FichaAtendimentoIndividualChildTransport faiChildTransp,
                                     List<Encaminhamento> encaminhamentos, List<Long> condutas, Long atendProfId) {
        List<EncaminhamentoExternoTransport> encaminhamentoTransports = new ArrayList<>();
        if (encaminhamentos != null && !encaminhamentos.isEmpty()) {
            getEncaminhamento(encaminhamentos, condutas, encaminhamentoTransports);
        }
        getGuiaEncaminhamentos(atendProfId, encaminhamentoTransports);
        faiChildTransp.setEncaminhamentos(encaminhamentoTransports);
    }

    private void getEncaminhamento(List<Encaminhamento> encaminhamentos, List<Long> condutas,
                                   List<EncaminhamentoExternoTransport> encaminhamentoTransports) {
        // Each referral's especialidade SISREG and risk classification must be non-null. A linked
        // conduct is optional, and when present its referral type id is added to the conduct list
        // only once. Example: two referrals of the same type add one id.
        for (Encaminhamento encaminhamento : encaminhamentos) {
            if (encaminhamento.getEspecialidadeSisreg().getCdsConduta() != null
                && !condutas.contains(encaminhamento.getEspecialidadeSisreg().getCdsConduta().getTipoEncaminhamento().getId())) {
                condutas.add(encaminhamento.getEspecialidadeSisreg().getCdsConduta().getTipoEncaminhamento().getId());
            }

            encaminhamentoTransports.add(EncaminhamentoExternoTransport.builder()//
                .especialidade(Long.valueOf(encaminhamento.getEspecialidadeSisreg().getId()))//
                .hipoteseDiagnosticoCiap2(encaminhamento.getHipoteseDiagnosticoCiap() != null
                    ? encaminhamento.getHipoteseDiagnosticoCiap().getCodigoCiap() : null)//
                .hipoteseDiagnosticoCid10(encaminhamento.getHipoteseDiagnosticoCid10() != null
                    ? encaminhamento.getHipoteseDiagnosticoCid10().getCodigoCid10() : null)//
                .classificacaoRisco(Long.valueOf(encaminhamento.getClassificacaoRiscoEncaminhamento().getId()))//
                .build());
        }
    }

    /**
     * Every shared-care guide of the attendance becomes an external referral. CIAP and CID-10 are
     * optional, but priority and CBO are dereferenced without checks and so must be present.
     */
    private void getGuiaEncaminhamentos(Long atendProfId, List<EncaminhamentoExternoTransport> encaminhamentoTransports) {
        List<GuiaEncaminhamento> guiasEncaminhamento = new JPAQuery(em)//
            .from(QGuiaEncaminhamento.guiaEncaminhamento)
            .where(QGuiaEncaminhamento.guiaEncaminhamento.atendimentoProfissional().id.eq(atendProfId))//
            .listResults(QGuiaEncaminhamento.guiaEncaminhamento)//
            .getResults();

        EncaminhamentoExternoTransport encaminhamentoTransport;
        for (GuiaEncaminhamento guiaEncaminhamento : guiasEncaminhamento) {
            encaminhamentoTransport = new EncaminhamentoExternoTransport();
            Ciap ciap = guiaEncaminhamento.getCiap();
            Cid10 cid10 = guiaEncaminhamento.getCid10();
            // CIAP, CID-10 and CBO are reloaded through em.find by id before their codes are read.
            // A null from find for an existing reference would raise NullPointerException here.
            encaminhamentoTransport.setHipoteseDiagnosticoCiap2(ciap != null
                ? em.find(Ciap.class, ciap.getId()).getCodigoCiap() : null);
            encaminhamentoTransport.setHipoteseDiagnosticoCid10(
                cid10 != null ? em.find(Cid10.class, Long.valueOf(cid10.getId())).getCodigoCid10() : null);
            encaminhamentoTransport.setClassificacaoPrioridade(guiaEncaminhamento.getClassificacaoPrioridade().getId());
            encaminhamentoTransport.setCboCodigo_2002(em.find(Cbo.class, guiaEncaminhamento.getCbo().getId()).getCbo2002());
            encaminhamentoTransports.add(encaminhamentoTransport);
        }
    }
}
