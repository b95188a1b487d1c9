/*
 * Kinds of record sent to the RNDS, each with a Portuguese label from getDescricao; EnvioRnds
 * stores the constant name, not the label.
 */
package br.ufsc.bridge.pec.model.enums;

public enum TipoRegistroRndsEnum {
	ATENDIMENTO_INDIVIDUAL("Atendimento individual"),
	PRESCRICAO_MEDICAMENTO("Prescrição de medicamento"),
	VACINA("Vacina");

	private final String descricao;

	TipoRegistroRndsEnum(String descricao) {
		this.descricao = descricao;
	}

	public String getDescricao() {
		return descricao;
	}
}
