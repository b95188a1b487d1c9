/*
 * Serves professional attendances not yet flagged as sent, as TransmissibleDto rows of type
 * ESUS_PEC_ATENDIMENTO, through the TransmissibleService methods. query() builds the shared
 * filtered join. minMaxPagination reads the id range of that set, and loadNotEnviado fetches
 * either an id window or a single UUID from it. updateEnviado sets the sent flag on the given ids.
 * Because query() requires that flag to be false, flagged rows stop appearing in later loads.
 * loadByUuid returns no rows.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.atendimentopec;

import static br.gov.bradebex.esus.model.res.observacao.q4.QAtendProfissionalObservacao.atendProfissionalObservacao;
import static br.gov.bradebex.esus.model.res.observacao.q4.QAtendimentoObservacao.atendimentoObservacao;
import static br.gov.bradebex.esus.model.res.q4.QAtendimento.atendimento;
import static br.gov.bradebex.esus.model.res.q4.QAtendimentoProfissional.atendimentoProfissional;
import static br.ufsc.bridge.pec.model.endereco.q4.QLocalidade.localidade;
import static br.ufsc.bridge.pec.model.equipe.q4.QEquipe.equipe;
import static br.ufsc.bridge.pec.model.lotacao.q4.QLotacao.lotacao;
import static br.ufsc.bridge.pec.model.unidadesaude.q4.QUnidadeSaude.unidadeSaude;

import br.gov.bradebex.esus.transport.model.res.enums.TipoDadoTranspEnum;
import br.gov.bradebex.esus.transport.transmissible.MTransmissibleDto;
import br.gov.bradebex.esus.transport.transmissible.TransmissibleDto;
import br.gov.bradebex.esus.transport.transmissible.TransmissibleService;
import br.gov.bradebex.esus.transport.transmissible.loader.TransmissibleLoaderEnum;
import br.gov.bradebex.esus.util.MinMaxPagination;
import br.ufsc.bridge.pec.data.DAO;
import br.ufsc.bridge.querydsl.selection.Select;

import com.querydsl.core.Tuple;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.jpa.impl.JPAQuery;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class EsusPecAtendimentoTransmissibleImpl implements TransmissibleService
{

    /**
     * Primary key of the professional attendance. Both the pagination bounds and the window filter
     * use it.
     */
    private static final NumberPath<Long> ID = atendimentoProfissional.id;

    private final DAO dao;

    public List<TransmissibleDto> loadByUuid(String uuid) 
    {
        // Always empty, whatever the UUID is.
        return Collections.emptyList();
    }

    public Object minMaxPagination() 
    {
        // Min and max are taken over the filtered query, so ids outside the unsent set do not
        // widen the range. With no matching rows both aggregates come back null and are passed on
        // as they are, together with the fixed 10.
        Tuple tuple = query().select(ID.min(), ID.max()).fetchOne();      
        return new MinMaxPagination(tuple.get(ID.min()), tuple.get(ID.max()), 10);
    }

    public List<TransmissibleDto> loadNotEnviado(long from, long to) 
    {
        // between is inclusive at both ends, so from 5 to 9 returns the ids 5 through 9 that still
        // pass every filter in query().
        return query().where(ID.between(from, to)).select(select()).fetch();
    }

    private Select<TransmissibleDto> select() 
    {
        // Maps each selected column onto the matching TransmissibleDto property through the
        // MTransmissibleDto metamodel.
        Select<TransmissibleDto> select = new Select<TransmissibleDto>(TransmissibleDto.class);

        MTransmissibleDto meta = MTransmissibleDto.meta;

        select.as(atendimentoProfissional.id, meta.idDado);    
        select.as(atendimentoProfissional.uuid, meta.uuid);
        select.as(atendimentoProfissional.versao, meta.versao);
        select.as(atendimentoProfissional.revisao, meta.revisao);
        select.as(atendimentoProfissional.stCancelado, meta.cancelado);
        // cnes comes from the attendance's health unit, ine from the team of the lotacao, and ibge
        // from the municipality of the unit's address.
        select.as(unidadeSaude.cnes, meta.cnes);
        select.as(equipe.ine, meta.ine);
        select.as(localidade.ibge, meta.ibge);

        return select;
    }

    private JPAQuery<?> query() 
    {
        // A new query is built on every call, so one caller's added where and select clauses never
        // leak into another call.
        JPAQuery query = dao.queryFactory().query();

        query.from(atendimentoProfissional);
        // These inner joins drop attendances that lack a unit, a unit municipality or a lotacao.
        // Only the team join is a left join, so ine is null when the lotacao has no team.
        query.innerJoin(atendimentoProfissional.atendimento(), atendimento);
        query.innerJoin(atendimento.unidadeSaude(), unidadeSaude);
        query.innerJoin(unidadeSaude.endereco().municipio(), localidade);
        query.join(atendimentoProfissional.lotacao(), lotacao);
        query.leftJoin(lotacao.equipe(), equipe);

        // The observation tables are matched by id through explicit on clauses. An attendance with
        // no observation row keeps null observation columns.
        query.leftJoin(atendProfissionalObservacao)
             .on(atendProfissionalObservacao.id.eq(atendimentoProfissional.id));
        
        query.leftJoin(atendimentoObservacao)
             .on(atendimentoObservacao.id.eq(atendProfissionalObservacao.atendimentoObservacao().id));

        // Keeps attendances with no observation, or whose observation is finalized. An open
        // observation excludes the row.
        query.where(atendimentoObservacao.isFinalizado.isTrue().or(atendimentoObservacao.isNull()));
             
        BooleanPath enviado = atendimentoProfissional.atendimentoEnviado;
        final NumberPath<Long> statusAtendimentoProfissional = atendimentoProfissional.statusAtendimentoProfissional().id;

        // These filters are ANDed with the previous where, so only rows with status id 2 and a
        // false sent flag remain.
        query.where(statusAtendimentoProfissional.eq(2L));
        query.where(enviado.eq(false));

        return query;
    }

    public void updateEnviado(List<Long> enfileirados) 
    {
        // This bulk update writes the flag straight to the database without touching entity
        // instances already loaded. After it runs, these ids no longer match query().
        dao.queryFactory()
                .update(atendimentoProfissional)
                .set(atendimentoProfissional.atendimentoEnviado, true)
                .where(atendimentoProfissional.id.in(enfileirados))
                .execute();
    }

    public long getTipoDado() 
    {
        return TipoDadoTranspEnum.ESUS_PEC_ATENDIMENTO.getId();
    }

    public TransmissibleDto loadNotEnviado(String uuid) 
    {
        // fetchOne returns null when the UUID is absent or already sent, and Querydsl throws if
        // more than one row matches.
        return query().where(atendimentoProfissional.uuid.eq(uuid)).select(select()).fetchOne();
    }

    public TransmissibleLoaderEnum getLoaderEnum() 
    {
        return TransmissibleLoaderEnum.PEC_ATENDIMENTO;
    }

    public EsusPecAtendimentoTransmissibleImpl(final DAO dao)
    {
        this.dao = dao;
    }
}
