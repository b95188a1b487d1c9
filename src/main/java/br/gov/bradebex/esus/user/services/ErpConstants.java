/*
 * Non-instantiable holder of one public static field, shared program-wide and null until it is
 * assigned.
 */
package br.gov.bradebex.esus.user.services;

import br.ufsc.bridge.pec.backend.integration.enums.DatabaseType;

public final class ErpConstants {

	/** The configured database, set at start by DatabaseInfo. */
	public static DatabaseType databaseType;

	private ErpConstants() {
	}
}
