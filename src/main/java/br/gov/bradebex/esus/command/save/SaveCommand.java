/*
 * The contract for persisting one transport of the ACS flow, failing with a T10Exception.
 */
package br.gov.bradebex.esus.command.save;

import com.obdelix.seriet10.common.business.exceptions.T10Exception;

/**
 * Saves a transport received from the ACS flow.
 */
public interface SaveCommand<T> {

	void save(T transport) throws T10Exception;
}
