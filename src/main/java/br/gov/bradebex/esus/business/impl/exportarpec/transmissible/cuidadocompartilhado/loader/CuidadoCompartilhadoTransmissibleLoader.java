/*
 * Builds one CuidadoCompartilhadoTransport for a single shared-care evolution row, for transport
 * versions from 5.1.4 upward. load first registers on a Select how each queried path fills a
 * transport field, some through converters. It then runs one JPA query that joins the evolution to
 * its care record, citizen, origin attendance, previous evolution, and the requester, executor and
 * evolution-author lotations, and projects the single row through that Select. Aliased query types
 * let the same entity types be joined in three roles at once. tipoAtendProf2TipoDadoTransp
 * translates the origin attendance type through a fixed map and throws on any type the map lacks.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.cuidadocompartilhado.loader;

import static br.gov.bradebex.esus.cds.transport.dto.cuidadocompartilhado.MCuidadoCompartilhadoTransport.meta;
import static br.gov.bradebex.esus.model.res.QAtendimentoProfissional.atendimentoProfissional;
import static br.gov.bradebex.esus.model.res.QCidadaoGrupo.cidadaoGrupo;
import static br.gov.bradebex.esus.model.res.QProntuario.prontuario;
import static br.gov.bradebex.esus.model.res.cuidadocompartilhado.QCuidadoCompartilhado.cuidadoCompartilhado;
import static br.gov.bradebex.esus.model.res.cuidadocompartilhado.QCuidadoCompartilhadoEvol.cuidadoCompartilhadoEvol;
import static br.ufsc.bridge.pec.model.ciap.QCiap.ciap;
import static br.ufsc.bridge.pec.model.cid10.QCid10.cid10;
import static br.ufsc.bridge.pec.model.cidadao.QCidadao.cidadao;

import br.gov.bradebex.esus.cds.transport.dto.cuidadocompartilhado.CuidadoCompartilhadoTransport;
import br.gov.bradebex.esus.enums.TipoAtendimentoProfissionalEnum;
import br.gov.bradebex.esus.model.res.cuidadocompartilhado.QCuidadoCompartilhadoEvol;
import br.gov.bradebex.esus.transport.transmissible.TransmissibleLoader;
import br.gov.bradebex.esus.transport.transmissible.loader.LoadsTransmissible;
import br.gov.bradebex.esus.transport.transmissible.loader.TransmissibleLoaderEnum;
import br.ufsc.bridge.data.selection.querydsl.Select;
import br.ufsc.bridge.pec.backend.transport.version.TransportVersion;
import br.ufsc.bridge.pec.backend.transport.version.TransportVersionEnum;
import br.ufsc.bridge.pec.model.cbo.QCbo;
import br.ufsc.bridge.pec.model.endereco.QLocalidade;
import br.ufsc.bridge.pec.model.enums.CdsOrigemEnum;
import br.ufsc.bridge.pec.model.equipe.QEquipe;
import br.ufsc.bridge.pec.model.lotacao.QLotacao;
import br.ufsc.bridge.pec.model.profissional.QProfissional;
import br.ufsc.bridge.pec.model.unidadesaude.QUnidadeSaude;

import com.google.common.collect.ImmutableMap;
import com.mysema.query.jpa.impl.JPAQuery;

import java.util.Date;
import java.util.Map;

import javax.persistence.EntityManager;

import org.springframework.beans.factory.annotation.Autowired;

@TransportVersion(minimum = TransportVersionEnum.V5_1_4)
@LoadsTransmissible(TransmissibleLoaderEnum.PEC_CUIDADO_COMPARTILHADO)
public class CuidadoCompartilhadoTransmissibleLoader implements TransmissibleLoader {

	/**
	 * Maps attendance type ids to a transport data-type code. The five listed clinical types give
	 * 4, dental gives 5, and any other id is rejected. ImmutableMap.Builder throws at build time
	 * on a duplicate key, so the enum ids must be distinct.
	 */
	private final Map<Long, Integer> tipoAtendProf2TipoDadoTranspMap = new ImmutableMap.Builder<Long, Integer>()
			.put(TipoAtendimentoProfissionalEnum.CONSULTA.getId(), 4)
		    .put(TipoAtendimentoProfissionalEnum.PUERICULTURA.getId(), 4)
			.put(TipoAtendimentoProfissionalEnum.PUERPERIO.getId(), 4)
			.put(TipoAtendimentoProfissionalEnum.PRE_NATAL.getId(), 4)
			.put(TipoAtendimentoProfissionalEnum.OBSERVACAO.getId(), 4)
			.put(TipoAtendimentoProfissionalEnum.ATENDIMENTO_ODONTOLOGICO.getId(), 5)
			.build();

	/**
	 * Each alias string becomes the query alias. The same entity types appear as requester,
	 * executor and evolution author in one query, so every alias name must stay unique.
	 */
	private final QLotacao qLotacaoSolicitante = new QLotacao("lotacaoSolicitante");
	private final QProfissional qProfissionalSolicitante = new QProfissional("profissionalSolicitante");
	private final QEquipe qEquipeSolicitante = new QEquipe("equipeSolicitante");
	private final QCbo qCboSolicitante = new QCbo("cboSolicitante");
	private final QUnidadeSaude qUnidadeSaudeSolicitante = new QUnidadeSaude("ubsSolicitante");
	private final QLocalidade qLocalidadeSolicitante = new QLocalidade("localidadeSolicitante");

	/**
	 * Executor aliases, kept apart from the requester ones for the same reason.
	 */
	private final QLotacao qLotacaoExecutante = new QLotacao("lotacaoExecutante");
	private final QProfissional qProfissionalExecutante = new QProfissional("profissionalExecutante");
	private final QEquipe qEquipeExecutante = new QEquipe("equipeExecutante");
	private final QCbo qCboExecutante = new QCbo("cboExecutante");
	private final QUnidadeSaude qUnidadeSaudeExecutante = new QUnidadeSaude("ubsExecutante");
	private final QLocalidade qLocalidadeExecutante = new QLocalidade("localidadeExecutante");
	
	/**
	 * Evolution-author aliases, the third role for the same entity types.
	 */
	private final QLotacao qLotacaoEvolucao = new QLotacao("lotacaoEvolucao");
	private final QProfissional qProfissionalEvolucao = new QProfissional("profissionalEvolucao");
	private final QEquipe qEquipeEvolucao = new QEquipe("equipeEvolucao");
	private final QCbo qCboEvolucao = new QCbo("cboEvolucao");
	private final QUnidadeSaude qUnidadeSaudeEvolucao = new QUnidadeSaude("ubsEvolucao");
	private final QLocalidade qLocalidadeEvolucao = new QLocalidade("localidadeEvolucao");
	
	/**
	 * A second alias of the evolution entity, needed for the self-join to the previous evolution.
	 */
	private final QCuidadoCompartilhadoEvol evolucaoAnterior = new QCuidadoCompartilhadoEvol("evolucaoAnterior");

	@Autowired
	private EntityManager em;
	
	@Override
	public Object load(final Long id) {
		// Collects path-to-field mappings; singleResult at the end fills one transport from them.
		final Select<CuidadoCompartilhadoTransport> select = new Select<>(CuidadoCompartilhadoTransport.class);

		select.as(
				cuidadoCompartilhado.uuid,
				meta.uuidCuidadoCompartilhado);
		// The id value is ignored: this field always receives the PEC origin id.
		select.as(
				cuidadoCompartilhado.id,
				meta.tpCdsOrigem,
				value -> CdsOrigemEnum.PEC.getId());
		// Date::from takes an Instant, so this turns the Instant into a java.util.Date.
		select.as(
				cuidadoCompartilhado.iniciadoEm,
				meta.dataCriacaoCuidado,
				Date::from);

		// ciap and cid10 are left joined, so these fields are null when the care record has
		// neither.
		select.as(
				ciap.codigoCiap,
				meta.ciap);
		select.as(
				cid10.codigoCid10,
				meta.cid10);

		// These citizen fields come from the group master citizen, reached through cidadaoGrupo,
		// not directly from the record's own citizen.
		select.as(
				cidadao.cns,
				meta.cnsCidadao);

		select.as(
				cidadao.cpf,
				meta.cpfCidadao);

		select.as(
				cidadao.sexo,
				meta.sexoCidadao,
				value -> value.getId());

		// Rebuilds the value as a plain java.util.Date from its epoch milliseconds.
		select.as(
				cidadao.dataNascimento,
				meta.dataNascimentoCidadao,
				value -> new Date(value.getTime()));

		select.as(
				atendimentoProfissional.uuid,
				meta.uuidFichaOrigem);
		// An unmapped attendance type throws IllegalArgumentException and fails the whole load;
		// for example dental gives 5.
		select.as(
				atendimentoProfissional.tipoAtendimentoProfissional().id,
				meta.tpDadoTranspFichaOrigem,
				value -> tipoAtendProf2TipoDadoTransp(value));

		// Solicitante
		select.as(
				qProfissionalSolicitante.cpf,
				meta.solicitante().cpf);
		select.as(
				qProfissionalSolicitante.cns,
				meta.solicitante().cns);
		select.as(
				qCboSolicitante.cbo2002,
				meta.solicitante().cboCodigo_2002);
		select.as(
				qUnidadeSaudeSolicitante.cnes,
				meta.solicitante().cnes);
		select.as(
				qEquipeSolicitante.ine,
				meta.solicitante().ine);
		select.as(
				qLocalidadeSolicitante.ibge,
				meta.solicitante().codigoIbgeMunicipio);

		// Executante
		select.as(
				qProfissionalExecutante.cpf,
				meta.executante().cpf);
		// These come through left joins on the executor lotation, so they are null when the
		// evolution has none. CBO and unit are read straight from the evolution.
		select.as(
				qProfissionalExecutante.cns,
				meta.executante().cns);
		select.as(
				qCboExecutante.cbo2002,
				meta.executante().cboCodigo_2002);
		select.as(
				qUnidadeSaudeExecutante.cnes,
				meta.executante().cnes);
		select.as(
				qEquipeExecutante.ine,
				meta.executante().ine);
		select.as(
				qLocalidadeExecutante.ibge,
				meta.executante().codigoIbgeMunicipio);
		
		// Evolução
		select.as(
				cuidadoCompartilhadoEvol.uuid,
				meta.uuidEvolucao);
		select.as(
				cuidadoCompartilhadoEvol.dataEvolucao,
				meta.dataEvolucao,
				Date::from);
		select.as(
				cuidadoCompartilhadoEvol.conduta().id,
				meta.condutaEvolucao);
		
		// Null for a first evolution, since the previous evolution is left joined.
		select.as(
				evolucaoAnterior.dataEvolucao,
				meta.dataEvolucaoAnterior,
				Date::from);
		
		select.as(
				cuidadoCompartilhadoEvol.codigoSequencialEvolucao,
				meta.coSequencialEvolucao);
		// Long::intValue narrows the priority id to the transport's Integer field.
		select.as(
				cuidadoCompartilhadoEvol.classificacaoPrioridade().id,
				meta.prioridadeCuidado,
				Long::intValue);
		select.as(
				cuidadoCompartilhadoEvol.reclassificacaoPrioridade().id,
				meta.reclassificacaoPrioridadeCuidado,
				Long::intValue);
		
		// Lotação Evolução
		select.as(
				qProfissionalEvolucao.cpf,
				meta.lotacaoEvolucao().cpf);
		select.as(
				qProfissionalEvolucao.cns,
				meta.lotacaoEvolucao().cns);
		select.as(
				qCboEvolucao.cbo2002,
				meta.lotacaoEvolucao().cboCodigo_2002);
		select.as(
				qUnidadeSaudeEvolucao.cnes,
				meta.lotacaoEvolucao().cnes);
		select.as(
				qEquipeEvolucao.ine,
				meta.lotacaoEvolucao().ine);
		select.as(
				qLocalidadeEvolucao.ibge,
				meta.lotacaoEvolucao().codigoIbgeMunicipio);

		// The query starts from the evolution and filters on its id, so the id passed to load is
		// an evolution id, not a care-record id. Each inner join must find a row, or the evolution
		// yields no result at all. Only the listed left joins may be absent.
		return new JPAQuery(em)
		.from(cuidadoCompartilhadoEvol)
		.join(cuidadoCompartilhadoEvol.cuidadoCompartilhado(), cuidadoCompartilhado)
		.leftJoin(cuidadoCompartilhado.ciap(), ciap)
		.leftJoin(cuidadoCompartilhado.cid10(), cid10)
		.join(cuidadoCompartilhado.prontuario(), prontuario)
		.join(cidadaoGrupo)
		.on(cidadaoGrupo.idCidadao.eq(prontuario.cidadao().id))
		.join(cidadao)
		.on(cidadao.id.eq(cidadaoGrupo.idCidadaoMaster))
		.join(cuidadoCompartilhado.atendimentoProfissional(), atendimentoProfissional)
		.leftJoin(cuidadoCompartilhadoEvol.evolucaoAnterior(), evolucaoAnterior)
		.join(cuidadoCompartilhado.profissionalSolicitante(), qProfissionalSolicitante)
		.join(cuidadoCompartilhado.lotacaoSolicitante(), qLotacaoSolicitante)
		.join(qLotacaoSolicitante.cbo(), qCboSolicitante)
		.join(qLotacaoSolicitante.unidadeSaude(), qUnidadeSaudeSolicitante)
		.leftJoin(cuidadoCompartilhado.equipeSolicitante(), qEquipeSolicitante)
		.join(qUnidadeSaudeSolicitante.endereco().municipio(), qLocalidadeSolicitante)
		.leftJoin(cuidadoCompartilhadoEvol.lotacaoExecutante(), qLotacaoExecutante)
		.leftJoin(qLotacaoExecutante.profissional(), qProfissionalExecutante)
		.join(cuidadoCompartilhadoEvol.cboExecutante(), qCboExecutante)
		.join(cuidadoCompartilhadoEvol.unidadeSaudeExecutante(), qUnidadeSaudeExecutante)
		.leftJoin(qLotacaoExecutante.equipe(), qEquipeExecutante)
		.join(qUnidadeSaudeExecutante.endereco().municipio(), qLocalidadeExecutante)
	    .join(cuidadoCompartilhadoEvol.lotacao(), qLotacaoEvolucao)
		.join(qLotacaoEvolucao.profissional(), qProfissionalEvolucao)
		.join(qLotacaoEvolucao.cbo(), qCboEvolucao)
		.join(qLotacaoEvolucao.unidadeSaude(), qUnidadeSaudeEvolucao)
		.leftJoin(qLotacaoEvolucao.equipe(), qEquipeEvolucao)
		.join(qUnidadeSaudeEvolucao.endereco().municipio(), qLocalidadeEvolucao)
		.where(cuidadoCompartilhadoEvol.id.eq(id))
		.singleResult(select);
	}

	/**
	 * Looks the attendance type up in the fixed map. It returns the code, or throws for an
	 * unmapped id, including a null id.
	 */
	private Integer tipoAtendProf2TipoDadoTransp(final Long tipoAtendProf) {
		final Integer tipoDadoTransp = tipoAtendProf2TipoDadoTranspMap.get(tipoAtendProf);
		// Map.get returns null both for an unmapped key and for a null key, so both cases end
		// here.
		if (tipoDadoTransp == null) {
			throw new IllegalArgumentException("Tipo de atendimento profissional não mapeado para tipo de dado transporte: " + tipoAtendProf);
		}

		return tipoDadoTransp;
	}

}
