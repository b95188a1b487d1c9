/*
 * Builds the transport record for one collective health activity, identified by its id, from the
 * database. load runs one main query for the header and scalar fields, then fills each list field
 * with its own query keyed on the same id. Participants come from two tables and are merged into
 * one list, and the count of altered evaluations is a separate aggregate query. Every query goes
 * through the single DAO given to the constructor, and the instance holds no other state between
 * calls.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atividadecoletiva.loader.v850;

import br.gov.bradebex.esus.cds.transport.dto.atividadecoletiva.MProfissionalCboRowItemTransport;
import br.gov.bradebex.esus.cds.transport.dto.atividadecoletiva.ProfissionalCboRowItemTransport;
import br.gov.bradebex.esus.cds.v850.transport.dto.atividadecoletiva.MV850FichaAtividadeColetivaTransport;
import br.gov.bradebex.esus.cds.v850.transport.dto.atividadecoletiva.MV850ParticipanteRowItemTransport;
import br.gov.bradebex.esus.cds.v850.transport.dto.atividadecoletiva.V850FichaAtividadeColetivaTransport;
import br.gov.bradebex.esus.cds.v850.transport.dto.atividadecoletiva.V850ParticipanteRowItemTransport;
import br.gov.bradebex.esus.transport.transmissible.TransmissibleLoader;
import br.gov.bradebex.esus.transport.transmissible.loader.LoadsTransmissible;
import br.gov.bradebex.esus.transport.transmissible.loader.TransmissibleLoaderEnum;
import br.ufsc.bridge.pec.backend.common.util.DateUtils;
import br.ufsc.bridge.pec.backend.transport.version.TransportVersion;
import br.ufsc.bridge.pec.backend.transport.version.TransportVersionEnum;
import br.ufsc.bridge.pec.data.DAO;
import br.ufsc.bridge.pec.model.atividadecoletiva.q4.QAtividadeColetiva;
import br.ufsc.bridge.pec.model.atividadecoletiva.q4.QAtividadeColetivaCidadaoParticipante;
import br.ufsc.bridge.pec.model.atividadecoletiva.q4.QAtividadeColetivaLotacaoEnvolvida;
import br.ufsc.bridge.pec.model.atividadecoletiva.q4.QAtividadeColetivaPraticaSaude;
import br.ufsc.bridge.pec.model.atividadecoletiva.q4.QAtividadeColetivaPublicoAlvo;
import br.ufsc.bridge.pec.model.atividadecoletiva.q4.QAtividadeColetivaRegistroParticipante;
import br.ufsc.bridge.pec.model.atividadecoletiva.q4.QAtividadeColetivaTemaReuniao;
import br.ufsc.bridge.pec.model.atividadecoletiva.q4.QAtividadeColetivaTemaSaude;
import br.ufsc.bridge.pec.model.cbo.q4.QCbo;
import br.ufsc.bridge.pec.model.cidadao.q4.QCidadao;
import br.ufsc.bridge.pec.model.endereco.q4.QLocalidade;
import br.ufsc.bridge.pec.model.enums.CdsOrigemEnum;
import br.ufsc.bridge.pec.model.enums.Sexo;
import br.ufsc.bridge.pec.model.equipe.q4.QEquipe;
import br.ufsc.bridge.pec.model.inep.q4.QInep;
import br.ufsc.bridge.pec.model.lotacao.q4.QLotacao;
import br.ufsc.bridge.pec.model.procedimento.q4.QProcedimento;
import br.ufsc.bridge.pec.model.profissional.q4.QProfissional;
import br.ufsc.bridge.pec.model.unidadesaude.q4.QUnidadeSaude;
import br.ufsc.bridge.querydsl.selection.Select;

import com.querydsl.core.types.NullExpression;
import com.querydsl.core.types.dsl.CaseBuilder;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.SimpleExpression;

import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Annotated as the loader for PEC_ATIVIDADE_COLETIVA across transport versions V7_0_0 to V8_5_0.
 */
@TransportVersion(minimum = TransportVersionEnum.V7_0_0, maximum = TransportVersionEnum.V8_5_0)
@LoadsTransmissible(TransmissibleLoaderEnum.PEC_ATIVIDADE_COLETIVA)
public class V850AtividadeColetivaTransmissibleLoader implements TransmissibleLoader<V850FichaAtividadeColetivaTransport> {

    /**
     * Source of every query factory used below, set once in the constructor.
     */
    private final DAO dao;

    /**
     * The id must belong to an existing activity. fetchOne returns null when no row matches, and
     * the setters that follow are called on that result. Any list query with no matching rows
     * yields an empty list.
     */
    @Override
    public V850FichaAtividadeColetivaTransport load(Long id) {

        // A second alias for the health unit table is needed because the main query joins it
        // twice: once for the responsible lotação's unit (header CNES) and once for where the
        // activity took place. Sharing the default alias would merge the two joins.
        QUnidadeSaude unidadeSaudeLocalAtividade = new QUnidadeSaude("unidadeSaudeLocalAtividade");

        MV850FichaAtividadeColetivaTransport meta = MV850FichaAtividadeColetivaTransport.meta;
        Select<V850FichaAtividadeColetivaTransport> select = new Select<>(V850FichaAtividadeColetivaTransport.class);
        select.as(QAtividadeColetiva.atividadeColetiva.uuid, meta.uuidFicha);
        // A constant literal rather than a column, so every record produced here is marked with
        // the PEC origin id.
        select.as(Expressions.asSimple(CdsOrigemEnum.PEC.getId()), meta.tbCdsOrigem);
        select.as(QAtividadeColetiva.atividadeColetiva.turno().id, meta.turno);
        select.as(QAtividadeColetiva.atividadeColetiva.numeroParticipantes, meta.numParticipantes);
        select.as(QProfissional.profissional.cns, meta.headerTransport().profissionalCNS);
        select.as(QCbo.cbo.cbo2002, meta.headerTransport().cboCodigo_2002);
        select.as(QEquipe.equipe.ine, meta.headerTransport().ine);
        select.as(QUnidadeSaude.unidadeSaude.cnes, meta.headerTransport().cnes);
        select.as(QLocalidade.localidade.ibge, meta.headerTransport().codigoIbgeMunicipio);
        // The entity holds a LocalDate, while the header field is filled through DateUtils.asDate.
        select.as(QAtividadeColetiva.atividadeColetiva.dataAtividade, meta.headerTransport().dataAtendimento,
                (LocalDate valor) -> DateUtils.asDate(valor));
        select.as(QAtividadeColetiva.atividadeColetiva.tipoAtividade().id, meta.atividadeTipo);
        // The INEP code is read as text and parsed to a long. Long.parseLong throws
        // NumberFormatException if the stored text is not a plain decimal number.
        select.as(QInep.inep.dsInep, meta.inep,
                (String valor) -> Long.parseLong(valor));
        // Reads CNES through the location alias, not the header's unit, so the two CNES values can
        // differ.
        select.as(unidadeSaudeLocalAtividade.cnes, meta.cnesLocalAtividade);
        select.as(QAtividadeColetiva.atividadeColetiva.outraLocalidade, meta.outraLocalidade);
        select.as(QAtividadeColetiva.atividadeColetiva.atividadeEducacaoPse, meta.pseEducacao);
        select.as(QAtividadeColetiva.atividadeColetiva.atividadeSaudePse, meta.pseSaude);
        select.as(QProcedimento.procedimento.codigoMS, meta.procedimento);

        // Consulta simples de profissional executada antes da consulta principal
        dao.queryFactory().from(QProfissional.profissional).fetchFirst();

        // Inner joins require a responsible lotação with CBO, professional, unit and unit
        // municipality; if any is missing, no row is returned. Team, location unit, INEP and
        // procedure are left joins, so their fields are null when absent.
        V850FichaAtividadeColetivaTransport transport = dao.queryFactory().query().select(select)
                .from(QAtividadeColetiva.atividadeColetiva)
                .join(QAtividadeColetiva.atividadeColetiva.lotacaoResponsavel(), QLotacao.lotacao)
                .join(QLotacao.lotacao.cbo(), QCbo.cbo)
                .join(QLotacao.lotacao.profissional(), QProfissional.profissional)
                .leftJoin(QLotacao.lotacao.equipe(), QEquipe.equipe)
                .join(QLotacao.lotacao.unidadeSaude(), QUnidadeSaude.unidadeSaude)
                .join(QUnidadeSaude.unidadeSaude.endereco().municipio(), QLocalidade.localidade)
                .leftJoin(QAtividadeColetiva.atividadeColetiva.unidadeSaudeLocalAtividade(), unidadeSaudeLocalAtividade)
                .leftJoin(QAtividadeColetiva.atividadeColetiva.inepLocalAtividade(), QInep.inep)
                .leftJoin(QAtividadeColetiva.atividadeColetiva.procedimento(), QProcedimento.procedimento)
                .where(QAtividadeColetiva.atividadeColetiva.id.eq(id))
                .fetchOne();

        // Each list is loaded by a separate query after the main one, in the order shown; none
        // depends on another's result.
        transport.setProfissionais(profissionaisEnvolvidosByAtividadeColetivaId(id));
        transport.setTemasParaReuniao(temasReuniaoByAtividadeColetivaId(id));
        transport.setPublicoAlvo(publicoAlvoByAtividadeColetivaId(id));
        transport.setTemasParaSaude(temasSaudeByAtividadeColetivaId(id));
        transport.setPraticasEmSaude(praticasSaudeByAtividadeColetivaId(id));
        transport.setParticipantes(participantesByAtividadeColetivaId(id));
        // Counted by its own query over registration rows rather than derived from the participant
        // list built on the line above.
        transport.setNumAvaliacoesAlteradas(quantidadeAvaliacoesAlteradas(id));

        return transport;
    }


    /**
     * Returns one theme id per link row; duplicate link rows would give duplicate ids, since no
     * distinct is applied.
     */
    private List<Long> temasReuniaoByAtividadeColetivaId(Long id) {
        return dao.queryFactory().query().select(QAtividadeColetivaTemaReuniao.atividadeColetivaTemaReuniao.temaReuniao().id)
                .from(QAtividadeColetivaTemaReuniao.atividadeColetivaTemaReuniao)
                .where(QAtividadeColetivaTemaReuniao.atividadeColetivaTemaReuniao.atividadeColetiva().id.eq(id))
                .fetch();
    }

    /**
     * Same shape as the meeting-theme query, over the health-theme link table.
     */
    private List<Long> temasSaudeByAtividadeColetivaId(Long id) {
        return dao.queryFactory().query().select(QAtividadeColetivaTemaSaude.atividadeColetivaTemaSaude.temaSaude().id)
                .from(QAtividadeColetivaTemaSaude.atividadeColetivaTemaSaude)
                .where(QAtividadeColetivaTemaSaude.atividadeColetivaTemaSaude.atividadeColetiva().id.eq(id))
                .fetch();
    }

    /**
     * Same shape as the meeting-theme query, over the health-practice link table.
     */
    private List<Long> praticasSaudeByAtividadeColetivaId(Long id) {
        return dao.queryFactory().query().select(QAtividadeColetivaPraticaSaude.atividadeColetivaPraticaSaude.praticaSaude().id)
                .from(QAtividadeColetivaPraticaSaude.atividadeColetivaPraticaSaude)
                .where(QAtividadeColetivaPraticaSaude.atividadeColetivaPraticaSaude.atividadeColetiva().id.eq(id))
                .fetch();
    }

    /**
     * Same shape as the meeting-theme query, over the target-audience link table.
     */
    private List<Long> publicoAlvoByAtividadeColetivaId(Long id) {
        return dao.queryFactory().query().select(QAtividadeColetivaPublicoAlvo.atividadeColetivaPublicoAlvo.publicoAlvo().id)
                .from(QAtividadeColetivaPublicoAlvo.atividadeColetivaPublicoAlvo)
                .where(QAtividadeColetivaPublicoAlvo.atividadeColetivaPublicoAlvo.atividadeColetiva().id.eq(id))
                .fetch();
    }

    /**
     * One row per involved lotação, giving that professional's CNS and the lotação's CBO 2002
     * code. Inner joins drop a lotação lacking CBO or professional.
     */
    private List<ProfissionalCboRowItemTransport> profissionaisEnvolvidosByAtividadeColetivaId(Long id) {
        Select<ProfissionalCboRowItemTransport> select = new Select<>(ProfissionalCboRowItemTransport.class);
        MProfissionalCboRowItemTransport meta = MProfissionalCboRowItemTransport.meta;
        select.as(QProfissional.profissional.cns,  meta.cnsProfissional);
        select.as(QCbo.cbo.cbo2002,  meta.codigoCbo2002);
        return dao.queryFactory().query().select(select)
                .from(QAtividadeColetivaLotacaoEnvolvida.atividadeColetivaLotacaoEnvolvida)
                .join(QAtividadeColetivaLotacaoEnvolvida.atividadeColetivaLotacaoEnvolvida.lotacaoEnvolvida(), QLotacao.lotacao)
                .join(QLotacao.lotacao.cbo(), QCbo.cbo)
                .join(QLotacao.lotacao.profissional(), QProfissional.profissional)
                .where(QAtividadeColetivaLotacaoEnvolvida.atividadeColetivaLotacaoEnvolvida.atividadeColetiva().id.eq(id))
                .fetch();
    }

    /**
     * Registered citizens come first, then ad hoc participants. Because each half uses an inner
     * join, a registration row appears in whichever half has its link set: in both if both links
     * are set, in neither if both are null.
     */
    private List<V850ParticipanteRowItemTransport> participantesByAtividadeColetivaId(Long id) {
        return Stream.concat(
                cidadaosByAtividadeColetivaId(id).stream(),
                cidadaosParticipantesByAtividadeColetivaId(id).stream()
        ).collect(Collectors.toList());
    }

    /**
     * Participants linked to a registered citizen record, with measurements and flags read from
     * the registration row.
     */
    private List<V850ParticipanteRowItemTransport> cidadaosByAtividadeColetivaId(Long id) {
        Select<V850ParticipanteRowItemTransport> select = new Select<>(V850ParticipanteRowItemTransport.class);
        MV850ParticipanteRowItemTransport meta = MV850ParticipanteRowItemTransport.meta;
        // CNS is sent only when CPF is absent. For a citizen with CPF present and CNS present, cpf
        // is filled and cns is null; with CPF null and CNS present, cns is filled; with both null,
        // both fields are null.
        SimpleExpression<String> cnsWhenCpfNotInformed = new CaseBuilder()
                .when(QCidadao.cidadao.cpf.isNull())
                .then(QCidadao.cidadao.cns)
                .otherwise(new NullExpression<>(String.class));
        select.as(QCidadao.cidadao.cpf, meta.cpfParticipante);
        select.as(cnsWhenCpfNotInformed, meta.cnsParticipante);
        select.as(QCidadao.cidadao.dataNascimento, meta.dataNascimento);
        // Sex enum is mapped to its id. The lambda calls getId on the value it receives.
        select.as(QCidadao.cidadao.sexo, meta.sexo, (Sexo valor) -> valor.getId());
        select.as(QAtividadeColetivaRegistroParticipante.atividadeColetivaRegistroParticipante.peso, meta.peso);
        select.as(QAtividadeColetivaRegistroParticipante.atividadeColetivaRegistroParticipante.altura, meta.altura);
        select.as(QAtividadeColetivaRegistroParticipante.atividadeColetivaRegistroParticipante.stAvaliacaoAlterada, meta.avaliacaoAlterada);
        select.as(QAtividadeColetivaRegistroParticipante.atividadeColetivaRegistroParticipante.stCessouHabitoFumar, meta.cessouHabitoFumar);
        select.as(QAtividadeColetivaRegistroParticipante.atividadeColetivaRegistroParticipante.stAbandonouGrupo, meta.abandonouGrupo);
        return dao.queryFactory().query().select(select)
                .from(QAtividadeColetivaRegistroParticipante.atividadeColetivaRegistroParticipante)
                .join(QAtividadeColetivaRegistroParticipante.atividadeColetivaRegistroParticipante.cidadao(), QCidadao.cidadao)
                .where(QAtividadeColetivaRegistroParticipante.atividadeColetivaRegistroParticipante.atividadeColetiva().id.eq(id))
                .fetch();
    }

    /**
     * Participants registered directly on the activity, not linked to a citizen record; personal
     * data comes from the participant table, measurements and flags from the registration row.
     */
    private List<V850ParticipanteRowItemTransport> cidadaosParticipantesByAtividadeColetivaId(Long id) {
        Select<V850ParticipanteRowItemTransport> select = new Select<>(V850ParticipanteRowItemTransport.class);
        MV850ParticipanteRowItemTransport meta = MV850ParticipanteRowItemTransport.meta;
        // Same CPF-first rule as for registered citizens, applied to the participant table's own
        // CPF and CNS columns.
        SimpleExpression<String> cnsWhenCpfNotInformed = new CaseBuilder()
                .when(QAtividadeColetivaCidadaoParticipante.atividadeColetivaCidadaoParticipante.cpf.isNull())
                .then(QAtividadeColetivaCidadaoParticipante.atividadeColetivaCidadaoParticipante.cns)
                .otherwise(new NullExpression<>(String.class));
        select.as(QAtividadeColetivaCidadaoParticipante.atividadeColetivaCidadaoParticipante.cpf, meta.cpfParticipante);
        select.as(cnsWhenCpfNotInformed, meta.cnsParticipante);
        // Birth date here is a LocalDate converted with DateUtils.asDate, whereas the citizen
        // query maps its birth date directly.
        select.as(QAtividadeColetivaCidadaoParticipante.atividadeColetivaCidadaoParticipante.dataNascimento, meta.dataNascimento,
                (LocalDate valor) -> DateUtils.asDate(valor));
        select.as(QAtividadeColetivaCidadaoParticipante.atividadeColetivaCidadaoParticipante.sexo, meta.sexo, (Sexo valor) -> valor.getId());
        select.as(QAtividadeColetivaRegistroParticipante.atividadeColetivaRegistroParticipante.peso, meta.peso);
        select.as(QAtividadeColetivaRegistroParticipante.atividadeColetivaRegistroParticipante.altura, meta.altura);
        select.as(QAtividadeColetivaRegistroParticipante.atividadeColetivaRegistroParticipante.stAvaliacaoAlterada, meta.avaliacaoAlterada);
        select.as(QAtividadeColetivaRegistroParticipante.atividadeColetivaRegistroParticipante.stCessouHabitoFumar, meta.cessouHabitoFumar);
        select.as(QAtividadeColetivaRegistroParticipante.atividadeColetivaRegistroParticipante.stAbandonouGrupo, meta.abandonouGrupo);
        return dao.queryFactory().query().select(select)
                .from(QAtividadeColetivaRegistroParticipante.atividadeColetivaRegistroParticipante)
                .join(QAtividadeColetivaRegistroParticipante.atividadeColetivaRegistroParticipante.cidadaoParticipante(),
                        QAtividadeColetivaCidadaoParticipante.atividadeColetivaCidadaoParticipante)
                .where(QAtividadeColetivaRegistroParticipante.atividadeColetivaRegistroParticipante.atividadeColetiva().id.eq(id))
                .fetch();
    }

    /**
     * Counts registration rows of this activity whose altered-evaluation flag is true, whatever
     * participant they link to. A count query returns one row even with no matches, so fetchOne
     * yields zero there; the Long result is narrowed to int.
     */
    private int quantidadeAvaliacoesAlteradas(Long id) {
        return dao.queryFactory().query()
                .select(QAtividadeColetivaRegistroParticipante.atividadeColetivaRegistroParticipante.id.count())
                .from(QAtividadeColetivaRegistroParticipante.atividadeColetivaRegistroParticipante)
                .where(
                        QAtividadeColetivaRegistroParticipante.atividadeColetivaRegistroParticipante.atividadeColetiva().id.eq(id),
                        QAtividadeColetivaRegistroParticipante.atividadeColetivaRegistroParticipante.stAvaliacaoAlterada.isTrue()
                )
                .fetchOne().intValue();
    }

    /**
     * Takes the DAO that every query in this loader uses.
     */
    public V850AtividadeColetivaTransmissibleLoader(final DAO dao) {
        this.dao = dao;
    }

}
