/*
 * Holds two modality ids and maps an id back to its constant.
 */
package br.gov.bradebex.esus.model.res.enums;

import java.util.Arrays;

/**
 * Home-care modalities (AtencaoDomiciliarModalidade) the export treats apart.
 */
public enum AtencaoDomiciliarModalidadeDbEnum {
	INELEGIVEL(4L),
	POS_OBITO(5L);

	private final Long id;

	AtencaoDomiciliarModalidadeDbEnum(Long id) {
		this.id = id;
	}

	public Long getId() {
		return id;
	}

	/** Null when no constant has the id. */
	public static AtencaoDomiciliarModalidadeDbEnum getEnumById(Long id) {
		// Compares with Long.equals, so the value matters, not the boxed identity: getEnumById(4L)
		// gives INELEGIVEL, and a null id matches nothing.
		return Arrays.stream(values()).filter(t -> t.id.equals(id)).findFirst().orElse(null);
	}
}
