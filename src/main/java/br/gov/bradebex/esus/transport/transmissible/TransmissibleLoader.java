/*
 * Returns one record's transport by id and may throw checked exceptions.
 */
package br.gov.bradebex.esus.transport.transmissible;

/**
 * Loads the transport of one pending record, in the layout of its @TransportVersion range.
 */
public interface TransmissibleLoader<T> {

	T load(Long id) throws Exception;
}
