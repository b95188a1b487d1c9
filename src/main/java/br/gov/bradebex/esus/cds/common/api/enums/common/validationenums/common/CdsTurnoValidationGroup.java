/*
 * Lists the turno ids a form may carry, the same 1 to 3 that CdsTurnoDbEnum uses; LATEST is the
 * only group.
 */
package br.gov.bradebex.esus.cds.common.api.enums.common.validationenums.common;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The turno codes a form may carry, by layout: 1 morning, 2 afternoon, 3 night.
 */
public enum CdsTurnoValidationGroup {

	LATEST(1L, 2L, 3L);

	private final List<Long> values;

	CdsTurnoValidationGroup(Long... values) {
		this.values = Arrays.asList(values);
	}

	public Collection<Long> getValues() {
		return values;
	}
}
