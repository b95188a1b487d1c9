/*
 * Pairs each origin with an Integer id, read through getId, for storing or sending.
 */
package br.ufsc.bridge.pec.model.enums;

/**
 * The system a CDS record comes from.
 */
public enum CdsOrigemEnum {
	PEC(2);

	private final Integer id;

	CdsOrigemEnum(Integer id) {
		this.id = id;
	}

	public Integer getId() {
		return id;
	}
}
