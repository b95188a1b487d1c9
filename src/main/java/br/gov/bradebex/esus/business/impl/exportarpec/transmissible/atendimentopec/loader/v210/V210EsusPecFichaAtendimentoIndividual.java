/*
 * Converts one professional attendance and its citizen into a version-540 individual-care export
 * transport for the PEC origin. The public method fills a single child record field by field and
 * wraps it in a master transport whose header comes from the attendance's lotação. Several related
 * records are read along the way: puericultura data, antecedente history, pre-natal data and the
 * finalizing observation lotação. Other data comes from injected loaders: exams, prescriptions,
 * exam results and the RNDS identifier. The private helpers only convert entities or values for
 * that method and hold no state between calls.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v210;

import static br.gov.bradebex.esus.model.res.observacao.q4.QAtendProfissionalObservacao.atendProfissionalObservacao;
import static br.gov.bradebex.esus.model.res.observacao.q4.QAtendimentoObservacao.atendimentoObservacao;
import static br.gov.bradebex.esus.model.res.q4.QAtendimentoProfissional.atendimentoProfissional;
import static br.ufsc.bridge.pec.model.cbo.q4.QCbo.cbo;
import static br.ufsc.bridge.pec.model.equipe.q4.QEquipe.equipe;
import static br.ufsc.bridge.pec.model.lotacao.q4.QLotacao.lotacao;
import static br.ufsc.bridge.pec.model.profissional.q4.QProfissional.profissional;
import static br.ufsc.bridge.pec.model.unidadesaude.q4.QUnidadeSaude.unidadeSaude;

import br.gov.braretro.common.utils.EsusUtils;
import br.gov.braretro.common.utils.date.EsusDataUtil;
import br.gov.bradebex.esus.atendimento.puericultura.PuericulturaGestacaoCiapCidEnum;
import br.gov.bradebex.esus.atendimento.puericultura.TipoAleitamentoMaterno;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.OutrosSiaTransportLoader;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.ResultadosExameTransportLoader;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.common.LotacaoHeaderTransportServiceImpl;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.common.RndsTransportService;
import br.gov.bradebex.esus.cds.common.api.enums.common.CdsTurnoDbEnum;
import br.gov.bradebex.esus.cds.transport.dto.atendimentoindividual.ProblemaCondicaoAvaliacaoAITransport;
import br.gov.bradebex.esus.cds.transport.dto.common.EncaminhamentoExternoTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.LotacaoHeaderTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.MedicamentoTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.OutrosSiaTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.ResultadosExameTransport;
import br.gov.bradebex.esus.cds.v540.transport.dto.atendimentoindividual.V540FichaAtendimentoIndividualChildTransport;
import br.gov.bradebex.esus.cds.v540.transport.dto.atendimentoindividual.V540FichaAtendimentoIndividualMasterTransport;
import br.gov.bradebex.esus.enums.AntecedenteTipoItemDbEnum;
import br.gov.bradebex.esus.enums.TipoAtendimentoProfissionalEnum;
import br.gov.bradebex.esus.enums.TipoFrequenciaDbEnum;
import br.gov.bradebex.esus.helper.SexoByIdentidadeGeneroHelper;
import br.gov.bradebex.esus.model.res.AtendimentoProfissional;
import br.gov.bradebex.esus.model.res.AtendimentoProfissionalPreNatal;
import br.gov.bradebex.esus.model.res.CdsConduta;
import br.gov.bradebex.esus.model.res.Encaminhamento;
import br.gov.bradebex.esus.model.res.Medicao;
import br.gov.bradebex.esus.model.res.antecedente.AntecedenteHistorico;
import br.gov.bradebex.esus.model.res.antecedente.AntecedenteItem;
import br.gov.bradebex.esus.model.res.antecedente.q4.QAntecedenteHistorico;
import br.gov.bradebex.esus.model.res.enums.TipoAtendimentoDbEnum;
import br.gov.bradebex.esus.model.res.q4.QAtendimentoProfissionalPuericultura;
import br.gov.bradebex.esus.pec.business.impl.user.receita.ReceitaServiceImpl;
import br.gov.bradebex.esus.utils.AntecedenteHistoricoHelper;
import br.ufsc.bridge.pec.backend.app.config.graflux.service.InstrumentationService;
import br.ufsc.bridge.pec.backend.common.util.DateUtils;
import br.ufsc.bridge.pec.data.DAO;
import br.ufsc.bridge.pec.model.cidadao.Cidadao;
import br.ufsc.bridge.pec.model.enums.CdsOrigemEnum;
import br.ufsc.bridge.pec.model.enums.TipoRegistroRndsEnum;
import br.ufsc.bridge.pec.model.equipe.Equipe;
import br.ufsc.bridge.pec.model.lotacao.Lotacao;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Spring singleton; Lombok generates a constructor taking every final field, so each collaborator
 * below is injected through it and none is reassigned.
 */
@Component
@RequiredArgsConstructor
public class V210EsusPecFichaAtendimentoIndividual {

    private final DAO dao;
    private final LotacaoHeaderTransportServiceImpl lotacaoHeaderTransportService;
    private final ReceitaServiceImpl receitaService;
    private final OutrosSiaTransportLoader outrosSiaTransportLoader;
    private final InstrumentationService instrumentationService;
    private final ResultadosExameTransportLoader resultadosExameTransportLoader;
    private final RndsTransportService rndsTransportService;

    /**
     * Returns a master with exactly one child built from the attendance. The attendance, its
     * atendimento, local de atendimento, prontuário, tipo de atendimento profissional and conduta
     * set are dereferenced without null checks, so they must be present. cidadao may be null.
     * temGravidez only controls whether gestational age is computed.
     */
    public V540FichaAtendimentoIndividualMasterTransport getAtendimentoIndividual(
            AtendimentoProfissional atendimentoProfissional, Cidadao cidadao, boolean temGravidez) {
        V540FichaAtendimentoIndividualMasterTransport transport = new V540FichaAtendimentoIndividualMasterTransport();
        // The header describes the professional(s) of the attendance; the child's own finalizer
        // header is built separately near the end.
        transport.setHeaderTransport(
                lotacaoHeaderTransportService.getVariasLotacoesHeaderTransport(atendimentoProfissional));
        transport.setUuidFicha(atendimentoProfissional.getUuid());
        transport.setTpCdsOrigem(CdsOrigemEnum.PEC.getId());

        // This list always receives just the one child built below; the master transport still
        // takes a list.
        List<V540FichaAtendimentoIndividualChildTransport> childList = new ArrayList<V540FichaAtendimentoIndividualChildTransport>();

        V540FichaAtendimentoIndividualChildTransport faiChildTransp = new V540FichaAtendimentoIndividualChildTransport();

        // With a null citizen, CNS, CPF, sex and birth date stay unset on the child, and every
        // other field is still filled.
        if(cidadao != null) {
            faiChildTransp.setCns(cidadao.getCns());
            faiChildTransp.setCpfCidadao(cidadao.getCpf());
            // Sex is derived from both the registered sex and the gender identity through the
            // helper, not copied directly.
            faiChildTransp.setSexo(SexoByIdentidadeGeneroHelper.getSexoId(cidadao.getSexo(),
                    cidadao.getIdentidadeGeneroDbEnum()));

            faiChildTransp.setDataNascimento(EsusDataUtil.getMiddayDate(cidadao.getDataNascimento()));
        }
        faiChildTransp.setLocalDeAtendimento(atendimentoProfissional.getAtendimento().getLocalAtendimento().getId());

        // Shift is derived from the start time; when the helper returns null for that hour, the
        // shift field is left unset.
        CdsTurnoDbEnum turno = CdsTurnoDbEnum.getTurnoByHora(atendimentoProfissional.getDataHorarioInicio());
        if (turno != null) {
            faiChildTransp.setTurno(turno.getId());
        }

        // An explicit attendance type always wins. Otherwise an initial-listening attendance
        // exports as ESCUTA_INICIAL_ORIENTACAO and every other professional type falls back to
        // CONSULTA_NO_DIA.
        if (atendimentoProfissional.getTipoAtendimento() != null) {
            TipoAtendimentoDbEnum tipoAtendimentoDbEnum = TipoAtendimentoDbEnum
                    .getEnumById(atendimentoProfissional.getTipoAtendimento().getId());
            faiChildTransp.setTipoAtendimento(tipoAtendimentoDbEnum.getId());
        } else {
            if (atendimentoProfissional.getTipoAtendimentoProfissional().getId()
                    .equals(TipoAtendimentoProfissionalEnum.ESCUTA_INICIAL.getId())) {
                faiChildTransp.setTipoAtendimento(TipoAtendimentoDbEnum.ESCUTA_INICIAL_ORIENTACAO.getId());
            } else {
                faiChildTransp.setTipoAtendimento(TipoAtendimentoDbEnum.CONSULTA_NO_DIA.getId());
            }
        }

        if (atendimentoProfissional.getTipoParticipacaoCidadao() != null) {
            faiChildTransp.setTipoParticipacaoCidadao(atendimentoProfissional.getTipoParticipacaoCidadao().getId());
        }

        if (atendimentoProfissional.getTipoParticipacaoProfissionalConvidado() != null) {
            faiChildTransp.setTipoParticipacaoProfissionalConvidado(
                    atendimentoProfissional.getTipoParticipacaoProfissionalConvidado().getId());
        }

        // Stays null unless a current (non-previous) measurement exists. It feeds both the DUM
        // field and the gestational-age calculation below.
        Date dum = null;
        List<Medicao> medicoes = atendimentoProfissional.getMedicoes();
        if (medicoes != null && !medicoes.isEmpty()) {
            // Every measurement not flagged as previous overwrites the same fields and dum, so the
            // last such one in list order decides them. For [current A, previous B, current C],
            // the child gets C's weight, height, head circumference, vaccination flag and DUM.
            for (Medicao medicao : medicoes) {
                if (!Boolean.TRUE.equals(medicao.getMedicaoAnterior())) {
                    faiChildTransp.setPesoAcompanhamentoNutricional(
                            com.lantanor.util.NumberUtils.castToDouble(medicao.getValorPeso()));
                    faiChildTransp.setAlturaAcompanhamentoNutricional(
                            com.lantanor.util.NumberUtils.castToDouble(medicao.getValorAltura()));
                    faiChildTransp.setPerimetroCefalico(
                            com.lantanor.util.NumberUtils.castToDouble(medicao.getValorPerimetroCefalico()));
                    faiChildTransp.setVacinaEmDia(EsusUtils.stringToBoolean(medicao.getValorVacinacaoEmDia()));
                    dum = medicao.getDum();
                }
            }
        }

        // Only puericultura attendances get breastfeeding data and the fixed puericultura CIAP as
        // the evaluated problem. fetchOne fails if more than one puericultura row matches the
        // attendance id.
        if (atendimentoProfissional.getTipoAtendimentoProfissional().getId()
                .equals(TipoAtendimentoProfissionalEnum.PUERICULTURA.getId())) {
            TipoAleitamentoMaterno tipoAleitamentoMaterno =
                    dao.queryFactory().select(QAtendimentoProfissionalPuericultura.atendimentoProfissionalPuericultura.aleitamentoMaterno)
                            .from(QAtendimentoProfissionalPuericultura.atendimentoProfissionalPuericultura)
                            .where(QAtendimentoProfissionalPuericultura.atendimentoProfissionalPuericultura
                                    .atendProf().id.eq(atendimentoProfissional.getId()))
                            .fetchOne();
            if (tipoAleitamentoMaterno != null) {
                faiChildTransp.setAleitamentoMaterno(tipoAleitamentoMaterno.getId());
            }

            // The evaluated-problem object holds a single CIAP code and no CID here, and it is not
            // set anywhere else for other attendance types.
            ProblemaCondicaoAvaliacaoAITransport problemaCondicaoAvaliada = new ProblemaCondicaoAvaliacaoAITransport();
            List<String> ciaps = new ArrayList<String>();
            ciaps.add(PuericulturaGestacaoCiapCidEnum.CIAP2_CDS_PUERICULTURA);
            problemaCondicaoAvaliada.setCiaps(ciaps);

            faiChildTransp.setProblemaCondicaoAvaliada(problemaCondicaoAvaliada);
        }

        // Exams are keyed by the loader; only the map values are exported, in the map's iteration
        // order.
        Map<String, OutrosSiaTransport> solicitacoesAvaliacoesExames = outrosSiaTransportLoader.obterExamesAtendimento(
                atendimentoProfissional.getId(), atendimentoProfissional.getAtendimento().getProntuario().getId());
        faiChildTransp.setExame(new ArrayList<OutrosSiaTransport>(solicitacoesAvaliacoesExames.values()));

        if (atendimentoProfissional.getRacionalidadeSaude() != null) {
            faiChildTransp.setRacionalidadeSaude(atendimentoProfissional.getRacionalidadeSaude().getId());
        }

        Long atendProfId = atendimentoProfissional.getId();

        // May be null when the attendance has no antecedente history. getValorAntecedenteItem
        // handles that by returning null counts.
        AntecedenteHistorico antecedenteHistoricoEntity = dao.queryFactory()
                .select(QAntecedenteHistorico.antecedenteHistorico)
                .from(QAntecedenteHistorico.antecedenteHistorico)
                .where(QAntecedenteHistorico.antecedenteHistorico.atendProf().id.eq(atendProfId))
                .fetchOne();

        faiChildTransp.setDumDaGestante(DateUtils.atNoon(dum));

        // Previous pregnancies and births come from the antecedente items as parsed integers, or
        // null when absent or blank.
        faiChildTransp.setNuGestasPrevias(getValorAntecedenteItem(antecedenteHistoricoEntity,
                AntecedenteTipoItemDbEnum.GESTACAO));
        faiChildTransp.setNuPartos(getValorAntecedenteItem(antecedenteHistoricoEntity, AntecedenteTipoItemDbEnum.PARTO));

        // Computed only when both a DUM was measured and the caller reports a pregnancy. It is
        // measured in weeks from the DUM to the attendance end time, as computed by the helper.
        if (dum != null && temGravidez) {
            int idadeGestacional = EsusDataUtil.getDiferencaEmSemanas(dum, atendimentoProfissional.getDataHorarioFim());
            faiChildTransp.setIdadeGestacional(idadeGestacional);
        }

        // The pre-natal row shares the attendance id as its key. When it is missing, the export
        // continues without the planned-pregnancy flag and only a counter metric is recorded.
        if (atendimentoProfissional.getTipoAtendimentoProfissional().getId()
                .equals(TipoAtendimentoProfissionalEnum.PRE_NATAL.getId())) {
            AtendimentoProfissionalPreNatal preNatal = dao.find(AtendimentoProfissionalPreNatal.class, atendProfId);
            if (preNatal != null) {
                faiChildTransp.setStGravidezPlanejada(preNatal.getGravidezPlanejada());
            } else {
                instrumentationService.executeCountMeasuring("Envio Dados: Atendimento profissional de pré-natal sem registro correspondente na TB_ATEND_PROF_PRE_NATAL");
            }
        }

        faiChildTransp.setMedicamentos(this.receitaService.getMedicamentosTransport(atendimentoProfissional.getId()));

        // Mutates the transports just returned by the prescription service: for interval-type
        // frequency, quantity and unit are cleared, so only the interval data remains.
        for (MedicamentoTransport medicamentoTransport : faiChildTransp.getMedicamentos()) {
            // quando a frequência for INTERVALO, limpar as propriedades de quantidade e medida
            if (TipoFrequenciaDbEnum.INTERVALO.getId().equals(medicamentoTransport.getDoseFrequenciaTipo())) {
                medicamentoTransport.setDoseFrequenciaQuantidade(null);
                medicamentoTransport.setDoseFrequenciaUnidadeMedida(null);
            }
        }

        // Starts as a mutable list of the attendance's conduct ids, because the referral loop
        // below appends to it.
        List<Long> condutas = getCondutas(atendimentoProfissional.getConduta());
        List<EncaminhamentoExternoTransport> encaminhamentoTransports = new ArrayList<>();
        if (atendimentoProfissional.getEncaminhamentos() != null && !atendimentoProfissional.getEncaminhamentos().isEmpty()) {
            for (Encaminhamento encaminhamento : atendimentoProfissional.getEncaminhamentos()) {
                // A referral whose SISREG specialty maps to a CDS conduct adds that conduct's
                // referral-type id, skipping ids already present. Example: conducts [3] and
                // referrals mapped to 3 and 5 give [3, 5].
                if ((encaminhamento.getEspecialidadeSisreg().getCdsConduta() != null)
                        && (!condutas.contains(
                                encaminhamento.getEspecialidadeSisreg().getCdsConduta().getTipoEncaminhamento().getId()))) {
                    condutas.add(encaminhamento.getEspecialidadeSisreg().getCdsConduta().getTipoEncaminhamento().getId());
                }

                // Every referral becomes a transport, whether or not it added a conduct. CIAP and
                // CID10 hypotheses are optional, while specialty and risk classification must be
                // present.
                encaminhamentoTransports.add(EncaminhamentoExternoTransport.builder()
                        .especialidade(Long.valueOf(encaminhamento.getEspecialidadeSisreg().getId()))
                        .hipoteseDiagnosticoCiap2(encaminhamento.getHipoteseDiagnosticoCiap() != null
                                ? encaminhamento.getHipoteseDiagnosticoCiap().getCodigoCiap() : null)
                        .hipoteseDiagnosticoCid10(encaminhamento.getHipoteseDiagnosticoCid10() != null
                                ? encaminhamento.getHipoteseDiagnosticoCid10().getCodigoCid10() : null)
                        .classificacaoRisco(
                                Long.valueOf(encaminhamento.getClassificacaoRiscoEncaminhamento().getId()))
                        .build());
            }
        }
        // Referrals and conducts are always set, possibly as empty lists, unlike exam results
        // below.
        faiChildTransp.setEncaminhamentos(encaminhamentoTransports);
        faiChildTransp.setCondutas(condutas);

        List<ResultadosExameTransport> resultadosExameTransports = this.resultadosExameTransportLoader
                .getResultadosExameTransport(atendimentoProfissional.getId(), atendimentoProfissional.getAtendimento().getProntuario().getId());
        // Exam results are set only when non-empty, so an attendance without results leaves that
        // field at its default rather than an empty list.
        if (CollectionUtils.isNotEmpty(resultadosExameTransports)) {
            faiChildTransp.setResultadosExames(resultadosExameTransports);
        }

        faiChildTransp.setDataHoraInicialAtendimento(atendimentoProfissional.getDataHorarioInicio());
        faiChildTransp.setDataHoraFinalAtendimento(atendimentoProfissional.getDataHorarioFim());

        // Looks up the RNDS record by the attendance UUID and the individual-care register type.
        faiChildTransp.setUuidRnds(rndsTransportService.getUuidRndsBy(atendimentoProfissional.getUuid(), TipoRegistroRndsEnum.ATENDIMENTO_INDIVIDUAL));

        // The observation flag is true exactly when a finalizer lotação is found. Its header is
        // attached only in that case.
        Lotacao finalizador = getLotacaoFinalizadoraObservacao(atendimentoProfissional.getId());
        boolean isFinalizadorNotNull = finalizador != null;
        faiChildTransp.setFicouEmObservacao(isFinalizadorNotNull);
        if (isFinalizadorNotNull) {
            faiChildTransp.setFinalizadorObservacao(createLotacaoHeaderTransportForFinalizadorObservacao(finalizador));
        }


        childList.add(faiChildTransp);// adicionar a lista
        transport.setAtendimentosIndividuais(childList);
        return transport;
    }

    /**
     * Copies CNES, professional CNS and CBO 2002 from the lotação; unit, professional and CBO must
     * be present. The INE is set only when the lotação has a team.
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
     * Returns null when there is no history, no item of that type, or a blank value. Otherwise the
     * text is parsed with Integer.valueOf, so "2" gives 2, while non-numeric text such as "2 "
     * throws NumberFormatException.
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
     * The set must be non-null. The result follows the set's iteration order and is a new
     * ArrayList that the caller extends with referral conducts.
     */
    private List<Long> getCondutas(Set<CdsConduta> condutasAtendimento) {
        List<Long> tiposCondutas = new ArrayList<Long>();
        for (CdsConduta conduta : condutasAtendimento) {
            tiposCondutas.add(Long.valueOf(conduta.getId()));
        }
        return tiposCondutas;
    }

    /**
     * Obtém a lotação do finalizador de observação (se houver), caso contrário, retornará null.
     */
    private Lotacao getLotacaoFinalizadoraObservacao(Long atendProfId) {
        // Filters on the observation-professional row's own id, follows it to the observation,
        // then to its finalizing attendance and that attendance's lotação. Because all joins are
        // left joins, a row without a finalizer yields a null lotação, which the caller treats as
        // not kept in observation. The unit, professional, CBO and team joins do not filter rows.
        // fetchFirst returns null when nothing matches, and the first row when several do.
        return dao.queryFactory()
                .select(lotacao)
                .from(atendProfissionalObservacao)
                .leftJoin(atendimentoObservacao)
                .on(atendimentoObservacao.id.eq(atendProfissionalObservacao.atendimentoObservacaoId))
                .leftJoin(atendimentoProfissional)
                .on(atendimentoObservacao.atendProfFinalizadorId.eq(atendimentoProfissional.id))
                .leftJoin(lotacao)
                .on(atendimentoProfissional.lotacaoId.eq(lotacao.id))
                .leftJoin(unidadeSaude)
                .on(unidadeSaude.id.eq(lotacao.unidadeSaudeId))
                .leftJoin(profissional)
                .on(profissional.id.eq(lotacao.profissionalId))
                .leftJoin(cbo)
                .on(cbo.id.eq(lotacao.cboId))
                .leftJoin(equipe)
                .on(equipe.id.eq(lotacao.equipeId))
                .where(atendProfissionalObservacao.id.eq(atendProfId))
                .fetchFirst();
    }

}
