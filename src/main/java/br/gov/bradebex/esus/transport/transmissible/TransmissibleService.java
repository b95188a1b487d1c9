/*
 * Each implementation covers one data type and supplies the pending id windows, the records in
 * each window, and the marking of sent ids.
 */
package br.gov.bradebex.esus.transport.transmissible;

import br.gov.bradebex.esus.transport.transmissible.loader.TransmissibleLoaderEnum;

import java.util.List;

/**
 * The records of one data type waiting to be sent to the central server.
 */
public interface TransmissibleService {

	List<TransmissibleDto> loadByUuid(String uuid);

	/** The id windows of the pending records, a MinMaxPagination. */
	Object minMaxPagination();

	List<TransmissibleDto> loadNotEnviado(long from, long to);

	TransmissibleDto loadNotEnviado(String uuid);

	/**
	 * TransmissaoService calls this only with the non-empty list of ids posted in one window.
	 */
	void updateEnviado(List<Long> enviados);

	long getTipoDado();

	TransmissibleLoaderEnum getLoaderEnum();
}
