/*
 * Builds the dental-care form transport for one professional attendance: a master object carrying
 * the header and form identity, wrapping a list with exactly one child filled with the
 * attendance's data. getAtendimentoOdontologico is the single public entry point. It reads the
 * attendance graph, runs ad-hoc Querydsl queries on the entity manager, and delegates to the
 * injected services and loaders for pregnancy status, problems, exams, exam results and
 * medications. Procedure quantities from several sources are merged by
 * marqueProcedimentosOdontologicos through addProcedWithCount into one map keyed by MS code.
 * Nothing is kept between calls beyond the injected collaborators.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.v710;

import br.gov.braretro.common.utils.Coalesce;
import br.gov.braretro.common.utils.date.EsusDataUtil;
import br.gov.bradebex.esus.ExameToTransportUtils;
import br.gov.bradebex.esus.ProntuarioService;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.OutrosSiaTransportLoader;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.MedicoesTransportUtils;
import br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec.loader.ProblemaCondicaoTransportLoader;
import br.gov.bradebex.esus.cds.common.api.enums.common.CdsTurnoDbEnum;
import br.gov.bradebex.esus.cds.transport.dto.atendimentoodontologico.FichaAtendimentoOdontologicoChildTransport;
import br.gov.bradebex.esus.cds.transport.dto.atendimentoodontologico.FichaAtendimentoOdontologicoMasterTransport;
import br.gov.bradebex.esus.cds.transport.dto.atendimentoodontologico.ProcedimentoQuantidadeTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.EncaminhamentoExternoTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.IvcfTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.MedicamentoTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.MedicoesTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.OutrosSiaTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.ProblemaCondicaoTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.ResultadosExameTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.VariasLotacoesHeaderTransport;
import br.gov.bradebex.esus.enums.TipoFrequenciaDbEnum;
import br.gov.bradebex.esus.enums.TipoParteBucalEnum;
import br.gov.bradebex.esus.helper.SexoByIdentidadeGeneroHelper;
import br.gov.bradebex.esus.model.res.AtendimentoProcedimento;
import br.gov.bradebex.esus.model.res.AtendimentoProfissional;
import br.gov.bradebex.esus.model.res.Encaminhamento;
import br.gov.bradebex.esus.model.res.EvolucaoPlano;
import br.gov.bradebex.esus.model.res.EvolucaoPlanoCiap;
import br.gov.bradebex.esus.model.res.Medicao;
import br.gov.bradebex.esus.model.res.ProblemaEvolucao;
import br.gov.bradebex.esus.model.res.QEvolucaoAvaliacao;
import br.gov.bradebex.esus.model.res.QEvolucaoObjetivo;
import br.gov.bradebex.esus.model.res.enums.TipoAtendimentoDbEnum;
import br.gov.bradebex.esus.model.res.exame.ExameRequisitado;
import br.gov.bradebex.esus.model.res.ivcf.Ivcf;
import br.gov.bradebex.esus.model.res.ivcf.QIvcf;
import br.gov.bradebex.esus.model.res.odonto.AtendimentoProfissionalOdonto;
import br.gov.bradebex.esus.model.res.odonto.QAtendimentoProfissionalOdonto;
import br.gov.bradebex.esus.model.res.odonto.QTipoVigSaudeBucal;
import br.gov.bradebex.esus.model.res.odonto.TipoConsultaOdonto;
import br.gov.bradebex.esus.model.res.odonto.TipoEncamOdonto;
import br.gov.bradebex.esus.model.res.odonto.TipoFornecimentoOdonto;
import br.gov.bradebex.esus.model.res.odonto.evolucaoodonto.EvolucaoOdontologica;
import br.gov.bradebex.esus.model.res.odonto.evolucaoodonto.QEvolucaoOdontologica;
import br.gov.bradebex.esus.pec.business.impl.user.exameresultado.ExameResultadoService;
import br.gov.bradebex.esus.pec.business.impl.user.receita.ReceitaServiceImpl;
import br.ufsc.bridge.pec.backend.common.util.DateUtils;
import br.ufsc.bridge.pec.model.cidadao.Cidadao;
import br.ufsc.bridge.pec.model.configuracao.QEnvioRnds;
import br.ufsc.bridge.pec.model.enums.CdsOrigemEnum;
import br.ufsc.bridge.pec.model.enums.TipoRegistroRndsEnum;
import br.ufsc.bridge.pec.model.procedimento.Procedimento;

import com.mysema.query.jpa.impl.JPAQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

/**
 * Spring bean; Lombok generates the constructor that receives every final field below, so adding a
 * final field adds a constructor dependency.
 */
@Component
@RequiredArgsConstructor
public class V710EsusPecFichaAtendimentoOdonto {

    /**
     * Used directly for every Querydsl query and for the em.find lookup of the plan; all queries
     * run against the caller's persistence context.
     */
    private final EntityManager em;
    private final ProntuarioService prontuarioService;
    private final ExameResultadoService exameResultadoService;
    private final ReceitaServiceImpl receitaService;
    private final OutrosSiaTransportLoader outrosSiaTransportLoader;
    private final ProblemaCondicaoTransportLoader problemaCondicaoTransportLoader;

    /**
     * Fills the master and its single child in a fixed order, and the dental-only fields only when
     * a dental row exists for the attendance. isEscutaInicialOdonto is unboxed in a plain if, so
     * it must be non-null. The attendance must carry an atendimento with a local de atendimento
     * and a prontuario, because these are dereferenced without checks.
     */
    public FichaAtendimentoOdontologicoMasterTransport getAtendimentoOdontologico(final AtendimentoProfissional atendimentoProfissional, final Cidadao cidadao,
                                                                                   final Boolean isEscutaInicialOdonto, final VariasLotacoesHeaderTransport variasLotacoesHeaderTransport) {

        JPAQuery query = new JPAQuery(em);
        QAtendimentoProfissionalOdonto atendimentoProfissionalOdonto = QAtendimentoProfissionalOdonto.atendimentoProfissionalOdonto;
        query.from(atendimentoProfissionalOdonto)
                .where(atendimentoProfissionalOdonto.atendimentoProfissional().id.eq(atendimentoProfissional.getId()));

        // singleResult returns null when the attendance has no dental row; that null is what skips
        // the whole dental block further down, leaving consult types, surveillance, services,
        // referrals, exams and exam results unset.
        AtendimentoProfissionalOdonto atendimentoProfissionalOdontoJPA = query.singleResult(atendimentoProfissionalOdonto);

        // Master and child are built together; the child is added to atendimentosList and attached
        // to the master only at the end, after every field is set.
        FichaAtendimentoOdontologicoMasterTransport atendimentoMasterTransport = new FichaAtendimentoOdontologicoMasterTransport();
        FichaAtendimentoOdontologicoChildTransport atendimentoChildTransport = new FichaAtendimentoOdontologicoChildTransport();
        List<FichaAtendimentoOdontologicoChildTransport> atendimentosList = new ArrayList<>();

        atendimentoMasterTransport.setHeaderTransport(variasLotacoesHeaderTransport);
        atendimentoMasterTransport.setUuidFicha(atendimentoProfissional.getUuid());
        atendimentoMasterTransport.setTpCdsOrigem(CdsOrigemEnum.PEC.getId());

        // The shift is derived from the attendance start time; when getTurnoByHora yields null the
        // child's shift stays unset rather than getting a default.
        CdsTurnoDbEnum turno = CdsTurnoDbEnum.getTurnoByHora(atendimentoProfissional.getDataHorarioInicio());
        if (turno != null) {
            atendimentoChildTransport.setTurno(turno.getId());
        }

        // With no citizen, CNS, CPF, birth date and sex are simply left unset; the rest of the
        // form is still built.
        if (cidadao != null) {
            atendimentoChildTransport.setCnsCidadao(cidadao.getCns());
            atendimentoChildTransport.setCpfCidadao(cidadao.getCpf());
            atendimentoChildTransport.setDtNascimento(EsusDataUtil.getMiddayDate(cidadao.getDataNascimento()));
            // Sex is taken from both the recorded sex and the gender identity, not from the sex
            // field alone.
            atendimentoChildTransport.setSexo(SexoByIdentidadeGeneroHelper.getSexoId(cidadao.getSexo(), cidadao.getIdentidadeGeneroDbEnum()));
        }

        // Chained getters with no null checks: a missing atendimento or local de atendimento
        // throws here.
        atendimentoChildTransport
                .setLocalAtendimento(atendimentoProfissional.getAtendimento().getLocalAtendimento().getId());
        // ============= Necessidades Especiais ==============
        JPAQuery necessidadesEspeciaisQuery = new JPAQuery(em);
        // Reads only the special-needs flag of the objective-evolution row tied to this
        // attendance; uniqueResult yields null when there is no such row.
        Boolean possuiNecessidadesEspeciais = necessidadesEspeciaisQuery
                .from(QEvolucaoObjetivo.evolucaoObjetivo)
                .where(QEvolucaoObjetivo.evolucaoObjetivo.atendimentoProfissional().id
                        .eq(atendimentoProfissional.getId()))
                .uniqueResult(QEvolucaoObjetivo.evolucaoObjetivo.necessidadesEspeciais);

        // A null flag leaves the field unset instead of writing false, so a missing row and an
        // explicit false stay distinguishable in the transport.
        if (possuiNecessidadesEspeciais != null) {
            atendimentoChildTransport.setNecessidadesEspeciais(possuiNecessidadesEspeciais);
        }
        // ============= Tipo de Atendimento ==============
        atendimentoChildTransport.setGestante(Coalesce.as(prontuarioService.isGestante(atendimentoProfissional
                .getAtendimento().getProntuario().getId()), false));
        // Precedence is initial-listening flag, then the stored attendance type, then a default.
        // For example, an attendance with a stored type but isEscutaInicialOdonto true is still
        // sent as escuta inicial; one with neither is sent as consulta no dia.
        if (isEscutaInicialOdonto) {
            atendimentoChildTransport.setTipoAtendimento(TipoAtendimentoDbEnum.ESCUTA_INICIAL_ORIENTACAO.getId());
        } else if (atendimentoProfissional.getTipoAtendimento() != null) {
            atendimentoChildTransport.setTipoAtendimento(atendimentoProfissional.getTipoAtendimento().getId());
        } else {
            atendimentoChildTransport.setTipoAtendimento(TipoAtendimentoDbEnum.CONSULTA_NO_DIA.getId());
        }
        // Both participation types are optional and are copied only when present.
        if (atendimentoProfissional.getTipoParticipacaoCidadao() != null) {
            atendimentoChildTransport.setTipoParticipacaoCidadao(atendimentoProfissional.getTipoParticipacaoCidadao().getId());
        }
        if (atendimentoProfissional.getTipoParticipacaoProfissionalConvidado() != null) {
            atendimentoChildTransport.setTipoParticipacaoProfissionalConvidado(atendimentoProfissional.getTipoParticipacaoProfissionalConvidado().getId());
        }
        List<Medicao> medicoes = atendimentoProfissional.getMedicoes();
        // Measurements are converted only when the list has entries; a null or empty list leaves
        // the child's measurements unset.
        if(CollectionUtils.isNotEmpty(medicoes)) {
            MedicoesTransport medicoesTransport = MedicoesTransportUtils.load(medicoes);
            atendimentoChildTransport.setMedicoes(medicoesTransport);
        }

        // ============= Problemas e Condições da Ficha de Atendimento Odontológico ==============
        List<Long> problemasEvolucoesIds = atendimentoProfissional.getProblemaEvolucoes().stream().map(ProblemaEvolucao::getId).collect(Collectors.toList());
        // Problems are looked up by prontuario, attendance and the ids of the attendance's problem
        // evolutions, so problemasEvolucoesIds decides which evolutions are considered.
        List<ProblemaCondicaoTransport> problemasCondicoes = problemaCondicaoTransportLoader.getProblemasCondicoesTransport(atendimentoProfissional.getAtendimento().getProntuarioId(), atendimentoProfissional.getId(), problemasEvolucoesIds);
        // Appends to the list the child already holds instead of replacing it, so the getter must
        // return a mutable list.
        atendimentoChildTransport.getProblemasCondicoes().addAll(problemasCondicoes);

        // Everything inside this block depends on the dental row; without it none of these fields
        // are filled.
        if (atendimentoProfissionalOdontoJPA != null) {
            // ============= Tipo de Consulta do Atendimento ==============
            TipoConsultaOdonto tipoConsultaOdonto = atendimentoProfissionalOdontoJPA.getTipoConsultaOdonto();
            if (tipoConsultaOdonto != null) {
                // The form carries a list of consult types, but at most one is sent, taken from
                // the dental row.
                atendimentoChildTransport.setTiposConsultaOdonto(Collections.singletonList(tipoConsultaOdonto.getId()));
            }
            // ============= Tipo de Vigilância Bucal ==============
            if (atendimentoProfissional.getId() != null) {
                // Querydsl path roots for the assessment and its surveillance types, used only by
                // the query below.
                QEvolucaoAvaliacao evolucaoavaliacao = QEvolucaoAvaliacao.evolucaoAvaliacao;
                QTipoVigSaudeBucal tipoVigilancia = QTipoVigSaudeBucal.tipoVigSaudeBucal;

                // The assessment is matched by its own id equal to the attendance id, so the two
                // share the same key; the join returns one id per linked surveillance type,
                // possibly none.
                List<Long> tiposVigilanciaBucal = new JPAQuery(em).from(evolucaoavaliacao)
                        .innerJoin(evolucaoavaliacao.tipoVigilancia, tipoVigilancia)
                        .where(evolucaoavaliacao.id.eq(atendimentoProfissional.getId()))
                        .list(tipoVigilancia.id);

                // Always set inside this block, so an attendance without surveillance types gets
                // an empty list rather than null.
                atendimentoChildTransport.setTiposVigilanciaSaudeBucal(tiposVigilanciaBucal);
            }

            // === Serviços Recebidos ===
            List<Long> tiposFornecimento = getTiposFornecimento(atendimentoProfissionalOdontoJPA.getCdsTipoFornecimOdonto());
            // Service types come straight from the dental row's set, converted to Long ids.
            atendimentoChildTransport.setTiposFornecimOdonto(tiposFornecimento);

            // === Encaminhamentos ===
            List<Long> condutas = getCondutas(atendimentoProfissionalOdontoJPA.getTipoConduta());
            // Condutas start from the dental row's types; the loop below may extend that same
            // mutable list before it is set on the child.
            if (atendimentoProfissional.getEncaminhamentos() != null
                    && !atendimentoProfissional.getEncaminhamentos().isEmpty()) {
                // One external-referral transport is built per referral, whether or not it
                // contributed a conduta.
                List<EncaminhamentoExternoTransport> encaminhamentoTransports = new ArrayList<>();
                for (Encaminhamento encaminhamento : atendimentoProfissional.getEncaminhamentos()) {
                    // A referral whose specialty has a dental referral type adds that type's id
                    // unless already present. For example, condutas [3] with referrals of types 3
                    // and 5 become [3, 5], without duplicating 3.
                    if (encaminhamento.getEspecialidadeSisreg().getTipoEncaminhamentoOdonto() != null
                            && !condutas.contains(encaminhamento.getEspecialidadeSisreg().getTipoEncaminhamentoOdonto()
                            .getTipoEncaminhamento().getId())) {
                        condutas.add(encaminhamento.getEspecialidadeSisreg().getTipoEncaminhamentoOdonto()
                                .getTipoEncaminhamento().getId());
                    }
                    // Specialty and risk classification are converted with Long.valueOf and
                    // dereferenced unguarded, so both must be present; the CIAP and CID-10
                    // hypotheses become null when absent.
                    encaminhamentoTransports.add(EncaminhamentoExternoTransport.builder()
                            .especialidade(Long.valueOf(encaminhamento.getEspecialidadeSisreg().getId()))
                            .hipoteseDiagnosticoCiap2(encaminhamento.getHipoteseDiagnosticoCiap() != null
                                    ? encaminhamento.getHipoteseDiagnosticoCiap().getCodigoCiap()
                                    : null)
                            .hipoteseDiagnosticoCid10(encaminhamento.getHipoteseDiagnosticoCid10() != null
                                    ? encaminhamento.getHipoteseDiagnosticoCid10().getCodigoCid10()
                                    : null)
                            .classificacaoRisco(Long.valueOf(encaminhamento.getClassificacaoRiscoEncaminhamento().getId()))
                            .build());
                    // Sets the same list instance on every pass, so after the loop the child holds
                    // all referral transports built.
                    atendimentoChildTransport.setEncaminhamentos(encaminhamentoTransports);
                }
            }
            // Set even when there are no referrals, in which case only the dental row's condutas
            // are sent.
            atendimentoChildTransport.setTiposEncamOdonto(condutas);

            // === Solicitações Avaliações / Exames daquele atendimento ===
            Map<String, OutrosSiaTransport> solicitacoesAvaliacoesExames = outrosSiaTransportLoader.obterExamesAtendimento(atendimentoProfissional.getId(),
                atendimentoProfissional.getAtendimento().getProntuarioId());
            // Only the values of the exam map are sent; the keys are dropped and the order follows
            // the map's iteration.
            atendimentoChildTransport.setExame(new ArrayList<>(solicitacoesAvaliacoesExames.values()));

            // === Exames Resultados do Atendimento ===
            if (atendimentoProfissional.getExamesResultados() != null
                    && !atendimentoProfissional.getExamesResultados().isEmpty()) {
                // Results are collected only for requested exams that carry a specific detail;
                // others are skipped silently.
                List<ResultadosExameTransport> exameTransports = new ArrayList<>();
                for (ExameRequisitado exameRequisitado : atendimentoProfissional.getExamesResultados()) {
                    if (exameRequisitado.getProcedimentoExameDetalheEspecifico() != null) {
                        exameTransports.add(ResultadosExameTransport.builder()
                                .exame(exameRequisitado.getProcedimento().getCodigoMS())
                                .dataSolicitacao(exameRequisitado.getDataSolicitacao())
                                .dataRealizacao(exameRequisitado.getDataRealizacao())
                                .dataResultado(exameRequisitado.getDataResultado())
                                .resultadoExame(
                                        ExameToTransportUtils.extractExameResultadoEspecifico(exameRequisitado, exameResultadoService))
                                .build());
                    }
                }
                // Set whenever the attendance has exam results, even if none had a specific detail
                // and the list ends up empty.
                atendimentoChildTransport.setResultadosExames(exameTransports);
            }
        }
        // === Medicamentos ===
        atendimentoChildTransport.setMedicamentos(receitaService.getMedicamentosTransport(atendimentoProfissional.getId()));
        // Iterates whatever the receita service returned, so that list must be non-null.
        for (MedicamentoTransport medicamentoTransport : atendimentoChildTransport.getMedicamentos()) {
            // For interval-type dosing the per-dose quantity and unit are cleared and not sent;
            // other frequency types keep them. The constant goes on the left of equals so a null
            // frequency type is not dereferenced.
            if (TipoFrequenciaDbEnum.INTERVALO.getId().equals(medicamentoTransport.getDoseFrequenciaTipo())) {
                medicamentoTransport.setDoseFrequenciaQuantidade(null);
                medicamentoTransport.setDoseFrequenciaUnidadeMedida(null);
            }
        }
        // === Procedimentos ===
        atendimentoChildTransport.setDataHoraInicialAtendimento(atendimentoProfissional.getDataHorarioInicio());
        // Start and end times are copied as stored; the start time was also used above for the
        // shift.
        atendimentoChildTransport.setDataHoraFinalAtendimento(atendimentoProfissional.getDataHorarioFim());
        // RNDS id looked up by the attendance UUID; null when nothing was sent to RNDS for it.
        String uuidRnds = getUuidRnds(atendimentoProfissional.getUuid());
        atendimentoChildTransport.setUuidRnds(uuidRnds);

        // Must run after the child exists; it appends to the child's procedure list instead of
        // replacing it.
        marqueProcedimentosOdontologicos(atendimentoProfissional, atendimentoChildTransport);

        // === IVCF ===
        atendimentoChildTransport.setIvcf(getIvcf(atendimentoProfissional.getId()));

        // The child is complete only here; the master always ends up with exactly one dental
        // attendance.
        atendimentosList.add(atendimentoChildTransport);
        atendimentoMasterTransport.setAtendimentosOdontologicos(atendimentosList);

        return atendimentoMasterTransport;
    }

    /**
     * Merges three sources into one count per MS code: the attendance's dental evolutions,
     * weighted by oral parts; its directly recorded procedures, one each; and procedures on the
     * plan's CIAP entries, one each. For example, procedure X on a two-sextant evolution plus X
     * recorded directly gives X with quantity 3.
     */
    private void marqueProcedimentosOdontologicos(final AtendimentoProfissional atendimentoProfissional,
                                                  final FichaAtendimentoOdontologicoChildTransport atendimentoChildTransport) {

        // A HashMap, so the order of the emitted procedure entries is not defined.
        Map<String, Integer> procedimentoFrequence = new HashMap<>();

        Long idAtendimento = atendimentoProfissional.getId();

        QEvolucaoOdontologica qEvolucaoOdontologica = QEvolucaoOdontologica.evolucaoOdontologica;
        // Dental evolutions are matched by the dental row's id equal to the attendance id, relying
        // on the two sharing a key.
        List<EvolucaoOdontologica> evolucoesOdontologicas = new JPAQuery(em).from(qEvolucaoOdontologica)
                .where(qEvolucaoOdontologica.atendimentoProfissionalOdonto().id.eq(idAtendimento))
                .list(qEvolucaoOdontologica);

        if(evolucoesOdontologicas != null) {
            for (EvolucaoOdontologica evolucaoOdontologica : evolucoesOdontologicas) {
                for (Procedimento procedimento : evolucaoOdontologica.getProcedimentos()) {
                    String codigoMS = procedimento.getCodigoMS();
                    // Every procedure of one evolution gets the same quantity, computed from that
                    // evolution's oral part type and part count.
                    addProcedWithCount(procedimentoFrequence, codigoMS, calcularQuantidadeProcedimentoEvolucaoOdontologica(evolucaoOdontologica));
                }
            }
        }

        // === Procedimentos ===
        for (AtendimentoProcedimento procedimento : atendimentoProfissional.getProcedimentos()) {
            // Each recorded procedure adds one to its code's count, however many times it repeats.
            String codigoMS = procedimento.getProcedimento().getCodigoMS();
            addProcedWithCount(procedimentoFrequence, codigoMS);
        }

        // The plan is found by the attendance id as primary key; when there is no plan, only the
        // two earlier sources count.
        EvolucaoPlano plano = em.find(EvolucaoPlano.class, atendimentoProfissional.getId());
        if (plano != null) {
            List<EvolucaoPlanoCiap> procedsCiapsClinicos = plano.getCiaps();
            if (procedsCiapsClinicos != null && !procedsCiapsClinicos.isEmpty()) {
                for (EvolucaoPlanoCiap registroPlano : procedsCiapsClinicos) {
                    // CIAP entries without a linked procedure add nothing.
                    if (registroPlano.getProcedimento() != null) {
                        String codigoMS = registroPlano.getProcedimento().getCodigoMS();
                        addProcedWithCount(procedimentoFrequence, codigoMS);
                    }
                }
            }
        }

        // One transport per distinct MS code, carrying the summed quantity; entries are appended
        // to the child's existing list.
        for (Map.Entry<String, Integer> entry : procedimentoFrequence.entrySet()) {
            ProcedimentoQuantidadeTransport procedimentoQuantidadeTransport = new ProcedimentoQuantidadeTransport();
            procedimentoQuantidadeTransport.setCoMsProcedimento(entry.getKey());
            procedimentoQuantidadeTransport.setQuantidade(entry.getValue());
            atendimentoChildTransport.getProcedimentosRealizados().add(procedimentoQuantidadeTransport);
        }
    }

    /**
     * Shorthand for sources where each occurrence counts as one.
     */
    private void addProcedWithCount(Map<String, Integer> procedimentoFrequence, String codigoMS) {
        addProcedWithCount(procedimentoFrequence, codigoMS, 1);
    }

    /**
     * First sight of a code stores the given quantity; later sightings add to it. For example, 2
     * then 1 for the same code leaves 3.
     */
    private void addProcedWithCount(Map<String, Integer> procedimentoFrequence, String codigoMS, int quantidadeProceds) {
        Integer count = procedimentoFrequence.get(codigoMS);
        if (count == null) {
            procedimentoFrequence.put(codigoMS, quantidadeProceds);
        } else {
            procedimentoFrequence.put(codigoMS, (count + quantidadeProceds));
        }
    }

    /**
     * Sextant and arch evolutions count one per oral part recorded, so an arch evolution with both
     * arches yields 2; every other part type counts 1.
     */
    private int calcularQuantidadeProcedimentoEvolucaoOdontologica(EvolucaoOdontologica evolucaoOdontologica) {
        // The evolution's part type is dereferenced unguarded, so it must be present.
        TipoParteBucalEnum tipoParteBucal =  TipoParteBucalEnum.getById(evolucaoOdontologica.getTipoParteBucal().getId());
        if(TipoParteBucalEnum.SEXTANTE.equals(tipoParteBucal) || TipoParteBucalEnum.ARCADA.equals(tipoParteBucal)) {
            return evolucaoOdontologica.getPartesBucais().size();
        }
        return 1;
    }

    /**
     * Returns a new mutable list, which getAtendimentoOdontologico extends with referral types; a
     * null set would throw here.
     */
    private List<Long> getCondutas(Set<TipoEncamOdonto> condutasAtendimentoOdonto) {
        List<Long> tiposCondutas = new ArrayList<>();
        for (TipoEncamOdonto conduta : condutasAtendimentoOdonto) {
            tiposCondutas.add(Long.valueOf(conduta.getId()));
        }
        return tiposCondutas;
    }

    /**
     * Converts the service types to Long ids in the set's iteration order; a null set would throw
     * here.
     */
    private List<Long> getTiposFornecimento(Set<TipoFornecimentoOdonto> fornecimentosAtendimentoOdonto) {
        List<Long> tiposFornecimentos = new ArrayList<>();
        for (TipoFornecimentoOdonto fornecimento : fornecimentosAtendimentoOdonto) {
            tiposFornecimentos.add(Long.valueOf(fornecimento.getId()));
        }
        return tiposFornecimentos;
    }

    /**
     * Restricted to records of the individual-attendance type for this UUID; uniqueResult returns
     * null when none exists.
     */
    private String getUuidRnds(String uuidAtendimento) {
        return new JPAQuery(em).from(QEnvioRnds.envioRnds)
                .where(QEnvioRnds.envioRnds.coUnicoAtendProf.eq(uuidAtendimento)
                        .and(QEnvioRnds.envioRnds.tipoRegistro.eq(TipoRegistroRndsEnum.ATENDIMENTO_INDIVIDUAL)))
                .uniqueResult(QEnvioRnds.envioRnds.idUnicoRnds);
    }

    /**
     * Copies the result, its date and each domain flag one to one; returns null when no IVCF row
     * exists for the attendance, leaving the child's IVCF unset.
     */
    private IvcfTransport getIvcf(Long atendProfId) {
        Ivcf ivcf = new JPAQuery(em)
                .from(QIvcf.ivcf)
                .where(QIvcf.ivcf.atendimentoProfissionalId.eq(atendProfId))
                .uniqueResult(QIvcf.ivcf);
        if (ivcf != null) {
            IvcfTransport ivcfTransport = new IvcfTransport();
            ivcfTransport.setResultado(ivcf.getResultado());
            // The stored result date goes through DateUtils.asDate because the transport takes a
            // Date.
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
}
