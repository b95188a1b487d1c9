/*
 * Send states of an EnvioRnds row, stored by their names in st_envio.
 */
package br.ufsc.bridge.pec.model.enums;

public enum StatusEnvioRndsEnum {
	PENDENTE,
	ENVIADO,
	ENVIADO_CENTRALIZADOR
}
