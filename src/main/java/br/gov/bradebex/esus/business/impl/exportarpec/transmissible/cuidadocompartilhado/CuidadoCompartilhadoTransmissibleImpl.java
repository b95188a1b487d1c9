/*
 * Feeds unsent shared-care evolution rows into the transmission pipeline as TransmissibleDto
 * values carrying id, uuid, version, CNES, INE and IBGE. query() holds the joins and the
 * enviado-false filter that every read shares, and select() maps the joined columns onto the DTO.
 * minMaxPagination gives the id bounds over those unsent rows, and loadNotEnviado(from, to) loads
 * one id slice. updateEnviado sets the flag, so the same rows drop out of later reads.
 */
package br.gov.bradebex.esus.business.impl.exportarpec.transmissible.cuidadocompartilhado;

import br.gov.bradebex.esus.model.res.cuidadocompartilhado.q4.QCuidadoCompartilhadoEvol;
import br.gov.bradebex.esus.transport.transmissible.MTransmissibleDto;
import br.gov.bradebex.esus.transport.transmissible.TransmissibleDto;
import br.gov.bradebex.esus.transport.transmissible.TransmissibleService;
import br.gov.bradebex.esus.transport.transmissible.loader.TransmissibleLoaderEnum;
import br.gov.bradebex.esus.util.MinMaxPagination;
import br.ufsc.bridge.pec.data.DAO;
import br.ufsc.bridge.pec.model.endereco.q4.QLocalidade;
import br.ufsc.bridge.pec.model.equipe.q4.QEquipe;
import br.ufsc.bridge.pec.model.lotacao.q4.QLotacao;
import br.ufsc.bridge.pec.model.unidadesaude.q4.QUnidadeSaude;
import br.ufsc.bridge.querydsl.selection.Select;

import com.querydsl.core.Tuple;
import com.querydsl.jpa.impl.JPAQuery;

import java.util.Collections;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class CuidadoCompartilhadoTransmissibleImpl implements TransmissibleService {

	private final DAO dao;

	@Override
	public List<TransmissibleDto> loadByUuid(String uuid) {
		// No lookup happens here, so any uuid yields an empty list; loading a single record by
		// uuid goes through loadNotEnviado(String).
		return Collections.emptyList();
	}

	@Override
	public Object minMaxPagination() {
		// Both aggregates run over the filtered, joined query in one round trip; with no unsent
		// rows, the single result tuple holds nulls for both.
		Tuple tuple = query().select(
				QCuidadoCompartilhadoEvol.cuidadoCompartilhadoEvol.id.min(),
				QCuidadoCompartilhadoEvol.cuidadoCompartilhadoEvol.id.max()).fetchOne();

		return new MinMaxPagination(
				tuple.get(QCuidadoCompartilhadoEvol.cuidadoCompartilhadoEvol.id.min()),
				tuple.get(QCuidadoCompartilhadoEvol.cuidadoCompartilhadoEvol.id.max()), 100);
	}

	@Override
	public List<TransmissibleDto> loadNotEnviado(long from, long to) {
		// between is inclusive at both ends, so from 1 to 100 covers ids 1 and 100, and the
		// enviado-false filter from query() still applies.
		return query().select(select())
				.where(QCuidadoCompartilhadoEvol.cuidadoCompartilhadoEvol.id.between(from, to)).fetch();
	}

	private Select<TransmissibleDto> select() {
		final Select<TransmissibleDto> select = new Select<>(TransmissibleDto.class);
		select.as(QCuidadoCompartilhadoEvol.cuidadoCompartilhadoEvol.id, MTransmissibleDto.meta.idDado);
		select.as(QCuidadoCompartilhadoEvol.cuidadoCompartilhadoEvol.uuid, MTransmissibleDto.meta.uuid);
		select.as(QCuidadoCompartilhadoEvol.cuidadoCompartilhadoEvol.versao, MTransmissibleDto.meta.versao);
		select.as(QUnidadeSaude.unidadeSaude.cnes, MTransmissibleDto.meta.cnes);
		select.as(QEquipe.equipe.ine, MTransmissibleDto.meta.ine);
		select.as(QLocalidade.localidade.ibge, MTransmissibleDto.meta.ibge);
		return select;
	}

	/**
	 * Equipe is left-joined, so rows without a team still load with a null INE. The inner joins
	 * drop rows whose lotacao has no health unit or whose unit address has no municipality.
	 */
	private JPAQuery<?> query() {
		return dao.queryFactory().query()
				.from(QCuidadoCompartilhadoEvol.cuidadoCompartilhadoEvol)
				.innerJoin(QCuidadoCompartilhadoEvol.cuidadoCompartilhadoEvol.lotacao(), QLotacao.lotacao)
				.leftJoin(QLotacao.lotacao.equipe(), QEquipe.equipe)
				.innerJoin(QLotacao.lotacao.unidadeSaude(), QUnidadeSaude.unidadeSaude)
				.innerJoin(QUnidadeSaude.unidadeSaude.endereco().municipio(), QLocalidade.localidade)
				.where(QCuidadoCompartilhadoEvol.cuidadoCompartilhadoEvol.enviado.isFalse());
	}

	@Override
	public void updateEnviado(List<Long> enfileirados) {
		// Sets the flag for every listed id whatever its current value; ids outside the list are
		// untouched.
		dao.queryFactory().update(QCuidadoCompartilhadoEvol.cuidadoCompartilhadoEvol)
				.set(QCuidadoCompartilhadoEvol.cuidadoCompartilhadoEvol.enviado, true)
				.where(QCuidadoCompartilhadoEvol.cuidadoCompartilhadoEvol.id.in(enfileirados))
				.execute();
	}

	@Override
	public long getTipoDado() {
		return 16;
	}

	@Override
	public TransmissibleDto loadNotEnviado(String uuid) {
		// Because query() filters on enviado, a uuid that was already sent returns null; fetchOne
		// throws if the uuid matches more than one joined row.
		return query().select(select())
				.where(QCuidadoCompartilhadoEvol.cuidadoCompartilhadoEvol.uuid.eq(uuid))
				.fetchOne();
	}

	@Override
	public TransmissibleLoaderEnum getLoaderEnum() {
		return TransmissibleLoaderEnum.PEC_CUIDADO_COMPARTILHADO;
	}

}
