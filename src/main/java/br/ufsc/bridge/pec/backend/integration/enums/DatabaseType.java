/*
 * The database kinds DatabaseInfo detects; any product other than Oracle counts as POSTGRES.
 */
package br.ufsc.bridge.pec.backend.integration.enums;

public enum DatabaseType {
	POSTGRES,
	ORACLE
}
