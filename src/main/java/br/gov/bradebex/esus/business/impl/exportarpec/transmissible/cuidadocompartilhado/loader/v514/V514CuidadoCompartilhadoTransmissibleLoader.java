/*
 * Loads one shared-care evolution record by its id and flattens it into a single V600 transport
 * object in one database query. `load` registers each column-to-property mapping on a `Select`,
 * some with converters, and then runs a query rooted at the evolution. The query joins the parent
 * care, the citizen, the originating attendance and three separate sets of workplace data:
 * requester, executor and the evolution's author. A fixed map turns the attendance type into a
 * transport data-type code through `tipoAtendProf2TipoDadoTransp`.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.cuidadocompartilhado.loader.v514;

import br.gov.bradebex.esus.cds.v600.transport.dto.cuidadocompartilhado.MV600CuidadoCompartilhadoTransport;
import br.gov.bradebex.esus.cds.v600.transport.dto.cuidadocompartilhado.V600CuidadoCompartilhadoTransport;
import br.gov.bradebex.esus.enums.TipoAtendimentoProfissionalEnum;
import br.gov.bradebex.esus.model.res.cuidadocompartilhado.q4.QCuidadoCompartilhado;
import br.gov.bradebex.esus.model.res.cuidadocompartilhado.q4.QCuidadoCompartilhadoEvol;
import br.gov.bradebex.esus.model.res.q4.QAtendimentoProfissional;
import br.gov.bradebex.esus.model.res.q4.QCidadaoGrupo;
import br.gov.bradebex.esus.model.res.q4.QProntuario;
import br.gov.bradebex.esus.transport.transmissible.TransmissibleLoader;
import br.gov.bradebex.esus.transport.transmissible.loader.LoadsTransmissible;
import br.gov.bradebex.esus.transport.transmissible.loader.TransmissibleLoaderEnum;
import br.ufsc.bridge.pec.backend.transport.version.TransportVersion;
import br.ufsc.bridge.pec.backend.transport.version.TransportVersionEnum;
import br.ufsc.bridge.pec.data.DAO;
import br.ufsc.bridge.pec.model.cbo.q4.QCbo;
import br.ufsc.bridge.pec.model.ciap.q4.QCiap;
import br.ufsc.bridge.pec.model.cid10.q4.QCid10;
import br.ufsc.bridge.pec.model.cidadao.q4.QCidadao;
import br.ufsc.bridge.pec.model.endereco.q4.QLocalidade;
import br.ufsc.bridge.pec.model.enums.CdsOrigemEnum;
import br.ufsc.bridge.pec.model.equipe.q4.QEquipe;
import br.ufsc.bridge.pec.model.lotacao.q4.QLotacao;
import br.ufsc.bridge.pec.model.profissional.q4.QProfissional;
import br.ufsc.bridge.pec.model.unidadesaude.q4.QUnidadeSaude;
import br.ufsc.bridge.querydsl.selection.Select;

import com.google.common.collect.ImmutableMap;

import java.util.Date;
import java.util.Map;

/**
 * Declares the transport version range, V5_1_4 to V6_0_0, and the loader kind this class is
 * registered under.
 */
@ TransportVersion(minimum = TransportVersionEnum.V5_1_4, maximum = TransportVersionEnum.V6_0_0)
@ LoadsTransmissible(TransmissibleLoaderEnum.PEC_CUIDADO_COMPARTILHADO)
public class V514CuidadoCompartilhadoTransmissibleLoader implements TransmissibleLoader<V600CuidadoCompartilhadoTransport> {

    // Keys are attendance-type ids and values are transport data-type codes: five types map to 4,
    // the dental type maps to 5, and any other id has no entry. The map is immutable, so it can
    // only be changed here.
    private final Map<Long, Integer> tipoAtendProf2TipoDadoTranspMap
            = new ImmutableMap.Builder<Long, Integer>()
            .put(TipoAtendimentoProfissionalEnum.CONSULTA.getId(), 4)
            .put(TipoAtendimentoProfissionalEnum.PUERICULTURA.getId(), 4)
            .put(TipoAtendimentoProfissionalEnum.PUERPERIO.getId(), 4)
            .put(TipoAtendimentoProfissionalEnum.PRE_NATAL.getId(), 4)
            .put(TipoAtendimentoProfissionalEnum.OBSERVACAO.getId(), 4)
            .put(TipoAtendimentoProfissionalEnum.ATENDIMENTO_ODONTOLOGICO.getId(), 5)
            .build();

    // Named aliases for the requester side. The same entity types are joined three times in one
    // query, so each role needs its own alias name to keep its joins and columns apart.
    private final QLotacao qLotacaoSolicitante = new QLotacao("lotacaoSolicitante");
    private final QProfissional qProfissionalSolicitante = new QProfissional("profissionalSolicitante");
    private final QEquipe qEquipeSolicitante = new QEquipe("equipeSolicitante");
    private final QCbo qCboSolicitante = new QCbo("cboSolicitante");
    private final QUnidadeSaude qUnidadeSaudeSolicitante = new QUnidadeSaude("ubsSolicitante");
    private final QLocalidade qLocalidadeSolicitante = new QLocalidade("localidadeSolicitante");

    // Aliases for the executor side, used only through the evolution's executor joins.
    private final QLotacao qLotacaoExecutante = new QLotacao("lotacaoExecutante");
    private final QProfissional qProfissionalExecutante = new QProfissional("profissionalExecutante");
    private final QEquipe qEquipeExecutante = new QEquipe("equipeExecutante");
    private final QCbo qCboExecutante = new QCbo("cboExecutante");
    private final QUnidadeSaude qUnidadeSaudeExecutante = new QUnidadeSaude("ubsExecutante");
    private final QLocalidade qLocalidadeExecutante = new QLocalidade("localidadeExecutante");

    // Aliases for the workplace of whoever recorded the evolution.
    private final QLotacao qLotacaoEvolucao = new QLotacao("lotacaoEvolucao");
    private final QProfissional qProfissionalEvolucao = new QProfissional("profissionalEvolucao");
    private final QEquipe qEquipeEvolucao = new QEquipe("equipeEvolucao");
    private final QCbo qCboEvolucao = new QCbo("cboEvolucao");
    private final QUnidadeSaude qUnidadeSaudeEvolucao = new QUnidadeSaude("ubsEvolucao");
    private final QLocalidade qLocalidadeEvolucao = new QLocalidade("localidadeEvolucao");

    // Second alias of the evolution entity, used for the self-join to the previous evolution so
    // its columns do not collide with the root evolution.
    private final QCuidadoCompartilhadoEvol evolucaoAnterior = new QCuidadoCompartilhadoEvol("evolucaoAnterior");

    // Supplied by the constructor and used only to build the query in `load`.
    private final DAO dao;

    // The id is an evolution id, not a care id, because the where clause filters on the evolution.
    // Only the first matching row is fetched.
    @Override
    public V600CuidadoCompartilhadoTransport load(Long id) {
        // Each `as` call binds a query column to a transport property, with an optional converter
        // applied to the fetched value.
        Select<V600CuidadoCompartilhadoTransport> select
                = new Select<V600CuidadoCompartilhadoTransport>(V600CuidadoCompartilhadoTransport.class);

        select.as(
                QCuidadoCompartilhado.cuidadoCompartilhado.uuid,
                MV600CuidadoCompartilhadoTransport.meta.uuidCuidadoCompartilhado);

        // The care id is selected only to anchor the mapping. The converter ignores it and always
        // yields the PEC origin id, so every loaded record is marked as PEC-originated.
        select.as(
                QCuidadoCompartilhado.cuidadoCompartilhado.id,
                MV600CuidadoCompartilhadoTransport.meta.tpCdsOrigem,
                value -> {
                    return CdsOrigemEnum.PEC.getId();
                });
        // `Date::from` takes an `Instant`, so the start timestamp column yields an `Instant` that
        // is converted to a legacy `Date`.
        select.as(
                QCuidadoCompartilhado.cuidadoCompartilhado.iniciadoEm,
                MV600CuidadoCompartilhadoTransport.meta.dataCriacaoCuidado,
                Date::from);

        // CIAP and CID-10 come from left joins, so a care with neither still loads and these
        // properties stay empty.
        select.as(
                QCiap.ciap.codigoCiap,
                MV600CuidadoCompartilhadoTransport.meta.ciap);
        select.as(QCid10.cid10.codigoCid10,
                MV600CuidadoCompartilhadoTransport.meta.cid10);

        // Citizen data comes from the group's master citizen, reached through `CidadaoGrupo`,
        // rather than directly from the medical record's citizen.
        select.as(QCidadao.cidadao.cns,
                MV600CuidadoCompartilhadoTransport.meta.cnsCidadao);
        select.as(QCidadao.cidadao.cpf,
                MV600CuidadoCompartilhadoTransport.meta.cpfCidadao);

        // Only the enum's id is sent, not the enum itself.
        select.as(QCidadao.cidadao.sexo,
                MV600CuidadoCompartilhadoTransport.meta.sexoCidadao,
                sexo -> sexo.getId());
        // Rebuilds the birth date as a plain `Date` from its epoch milliseconds.
        select.as(QCidadao.cidadao.dataNascimento,
                MV600CuidadoCompartilhadoTransport.meta.dataNascimentoCidadao,
                dataNascimento -> new Date(dataNascimento.getTime()));

        // Identifies the attendance that originated the shared care.
        select.as(
                QAtendimentoProfissional.atendimentoProfissional.uuid,
                MV600CuidadoCompartilhadoTransport.meta.uuidFichaOrigem);
        // Any attendance type missing from the map makes the converter throw, which fails the
        // whole load. For example, the consultation id yields 4 and the dental id yields 5.
        select.as(QAtendimentoProfissional.atendimentoProfissional.tipoAtendimentoProfissional().id,
                MV600CuidadoCompartilhadoTransport.meta.tpDadoTranspFichaOrigem,
                this::tipoAtendProf2TipoDadoTransp);

        // Professional data comes from the care's requester, and CBO and unit come from the
        // requester's workplace. The team is left-joined, so INE may be null, and IBGE comes from
        // the unit's municipality.
        select.as(qProfissionalSolicitante.cpf,
                MV600CuidadoCompartilhadoTransport.meta.solicitante().cpf);
        select.as(qProfissionalSolicitante.cns,
                MV600CuidadoCompartilhadoTransport.meta.solicitante().cns);
        select.as(qCboSolicitante.cbo2002,
                MV600CuidadoCompartilhadoTransport.meta.solicitante().cboCodigo_2002);
        select.as(qUnidadeSaudeSolicitante.cnes,
                MV600CuidadoCompartilhadoTransport.meta.solicitante().cnes);
        select.as(qEquipeSolicitante.ine,
                MV600CuidadoCompartilhadoTransport.meta.solicitante().ine);
        select.as(qLocalidadeSolicitante.ibge,
                MV600CuidadoCompartilhadoTransport.meta.solicitante().codigoIbgeMunicipio);

        // The executor's professional and team come through left joins on the evolution's executor
        // workplace, so CPF, CNS and INE may be null. CBO and unit come from the evolution's own
        // required joins.
        select.as(qProfissionalExecutante.cpf,
                MV600CuidadoCompartilhadoTransport.meta.executante().cpf);
        select.as(qProfissionalExecutante.cns,
                MV600CuidadoCompartilhadoTransport.meta.executante().cns);
        select.as(qCboExecutante.cbo2002,
                MV600CuidadoCompartilhadoTransport.meta.executante().cboCodigo_2002);
        select.as(qUnidadeSaudeExecutante.cnes,
                MV600CuidadoCompartilhadoTransport.meta.executante().cnes);
        select.as(qEquipeExecutante.ine,
                MV600CuidadoCompartilhadoTransport.meta.executante().ine);
        select.as(qLocalidadeExecutante.ibge,
                MV600CuidadoCompartilhadoTransport.meta.executante().codigoIbgeMunicipio);

        // Evolution-level fields taken from the root entity.
        select.as(QCuidadoCompartilhadoEvol.cuidadoCompartilhadoEvol.uuid,
                MV600CuidadoCompartilhadoTransport.meta.uuidEvolucao);
        select.as(QCuidadoCompartilhadoEvol.cuidadoCompartilhadoEvol.dataEvolucao,
                MV600CuidadoCompartilhadoTransport.meta.dataEvolucao,
                Date::from);
        // The conduct id is passed through unconverted.
        select.as(QCuidadoCompartilhadoEvol.cuidadoCompartilhadoEvol.conduta().id,
                MV600CuidadoCompartilhadoTransport.meta.condutaEvolucao);

        // The previous evolution is left-joined, so there is no previous date when this is the
        // first evolution.
        select.as(evolucaoAnterior.dataEvolucao,
                MV600CuidadoCompartilhadoTransport.meta.dataEvolucaoAnterior,
                Date::from);

        select.as(QCuidadoCompartilhadoEvol.cuidadoCompartilhadoEvol.codigoSequencialEvolucao,
                MV600CuidadoCompartilhadoTransport.meta.coSequencialEvolucao);

        // Priority ids are narrowed from `Long` to `Integer` for the transport fields. The same
        // applies to reclassification below.
        select.as(QCuidadoCompartilhadoEvol.cuidadoCompartilhadoEvol.classificacaoPrioridade().id,
                MV600CuidadoCompartilhadoTransport.meta.prioridadeCuidado,
                Long::intValue);
        select.as(QCuidadoCompartilhadoEvol.cuidadoCompartilhadoEvol.reclassificacaoPrioridade().id,
                MV600CuidadoCompartilhadoTransport.meta.reclassificacaoPrioridadeCuidado,
                Long::intValue);

        // Author workplace fields. Every join here is required except the team, so only INE may be
        // null.
        select.as(qProfissionalEvolucao.cpf,
                MV600CuidadoCompartilhadoTransport.meta.lotacaoEvolucao().cpf);
        select.as(qProfissionalEvolucao.cns,
                MV600CuidadoCompartilhadoTransport.meta.lotacaoEvolucao().cns);
        select.as(qCboEvolucao.cbo2002,
                MV600CuidadoCompartilhadoTransport.meta.lotacaoEvolucao().cboCodigo_2002);
        select.as(qUnidadeSaudeEvolucao.cnes,
                MV600CuidadoCompartilhadoTransport.meta.lotacaoEvolucao().cnes);
        select.as(qEquipeEvolucao.ine,
                MV600CuidadoCompartilhadoTransport.meta.lotacaoEvolucao().ine);
        select.as(qLocalidadeEvolucao.ibge,
                MV600CuidadoCompartilhadoTransport.meta.lotacaoEvolucao().codigoIbgeMunicipio);

        // The query is rooted at the evolution. Every inner join must find a row, or the query
        // returns no result at all. Aliases are joined before any later join that starts from
        // them, such as the requester workplace before its CBO and unit.
        return dao.queryFactory().query()
                .select(select)
                .from(QCuidadoCompartilhadoEvol.cuidadoCompartilhadoEvol)

                .join(
                        QCuidadoCompartilhadoEvol.cuidadoCompartilhadoEvol.cuidadoCompartilhado(),
                        QCuidadoCompartilhado.cuidadoCompartilhado
                )

                .leftJoin(
                        QCuidadoCompartilhado.cuidadoCompartilhado.ciap(),
                        QCiap.ciap
                )
                .leftJoin(
                        QCuidadoCompartilhado.cuidadoCompartilhado.cid10(),
                        QCid10.cid10
                )

                .join(
                        QCuidadoCompartilhado.cuidadoCompartilhado.prontuario(),
                        QProntuario.prontuario
                )

                .join(QCidadaoGrupo.cidadaoGrupo)
                .on(QCidadaoGrupo.cidadaoGrupo.idCidadao.eq(QProntuario.prontuario.cidadao().id))

                .join(QCidadao.cidadao)
                .on(QCidadao.cidadao.id.eq(QCidadaoGrupo.cidadaoGrupo.idCidadaoMaster))

                .join(
                        QCuidadoCompartilhado.cuidadoCompartilhado.atendimentoProfissional(),
                        QAtendimentoProfissional.atendimentoProfissional)

                .leftJoin(
                        QCuidadoCompartilhadoEvol.cuidadoCompartilhadoEvol.evolucaoAnterior(),
                        evolucaoAnterior
                )

                .join(
                        QCuidadoCompartilhado.cuidadoCompartilhado.profissionalSolicitante(),
                        qProfissionalSolicitante
                )

                .join(
                        QCuidadoCompartilhado.cuidadoCompartilhado.lotacaoSolicitante(),
                        qLotacaoSolicitante
                )
                .join(
                        qLotacaoSolicitante.cbo(),
                        qCboSolicitante
                )
                .join(
                        qLotacaoSolicitante.unidadeSaude(),
                        qUnidadeSaudeSolicitante
                )
                .leftJoin(
                        QCuidadoCompartilhado.cuidadoCompartilhado.equipeSolicitante(),
                        qEquipeSolicitante
                )
                .join(
                        qUnidadeSaudeSolicitante.endereco().municipio(),
                        qLocalidadeSolicitante)

                .leftJoin(
                        QCuidadoCompartilhadoEvol.cuidadoCompartilhadoEvol.lotacaoExecutante(),
                        qLotacaoExecutante
                )
                .leftJoin(
                        qLotacaoExecutante.profissional(),
                        qProfissionalExecutante)
                .join(
                        QCuidadoCompartilhadoEvol.cuidadoCompartilhadoEvol.cboExecutante(),
                        qCboExecutante
                )
                .join(
                        QCuidadoCompartilhadoEvol.cuidadoCompartilhadoEvol.unidadeSaudeExecutante(),
                        qUnidadeSaudeExecutante
                )
                .leftJoin(
                        qLotacaoExecutante.equipe(),
                        qEquipeExecutante)
                .join(
                        qUnidadeSaudeExecutante.endereco().municipio(),
                        qLocalidadeExecutante)

                .join(
                        QCuidadoCompartilhadoEvol.cuidadoCompartilhadoEvol.lotacao(),
                        qLotacaoEvolucao
                )
                .join(
                        qLotacaoEvolucao.profissional(),
                        qProfissionalEvolucao)
                .join(
                        qLotacaoEvolucao.cbo(),
                        qCboEvolucao
                )
                .join(
                        qLotacaoEvolucao.unidadeSaude(),
                        qUnidadeSaudeEvolucao
                )
                .leftJoin(
                        qLotacaoEvolucao.equipe(),
                        qEquipeEvolucao)
                .join(
                        qUnidadeSaudeEvolucao.endereco().municipio(),
                        qLocalidadeEvolucao)

                .where(QCuidadoCompartilhadoEvol.cuidadoCompartilhadoEvol.id.eq(id))
                .fetchFirst();

    }

    // Maps an attendance-type id to its transport code, so an unmapped type fails loudly instead
    // of producing an empty field.
    private Integer tipoAtendProf2TipoDadoTransp(final Long tipoAtendProf) {
        final Integer tipoDadoTransp = tipoAtendProf2TipoDadoTranspMap.get(tipoAtendProf);
        // A missing key and a null argument both give null here, and both end in the exception
        // with the offending value in the message.
        if (tipoDadoTransp == null) {
            throw new IllegalArgumentException(
                    "Tipo de atendimento profissional não mapeado para tipo de dado transporte: " + tipoAtendProf);
        }
        return tipoDadoTransp;
    }

    // The loader holds no other state, so all per-call work is done in `load`.
    public V514CuidadoCompartilhadoTransmissibleLoader(final DAO dao) {
        this.dao = dao;
    }
}
