/*
 * Holds codigoCatmat plus a dose split into a frequency type, a quantity and a unit code. Each is
 * nullable and none is checked here.
 */
package br.gov.bradebex.esus.cds.transport.dto.common;

import lombok.Getter;
import lombok.Setter;

/**
 * A medicine prescribed in an attendance.
 */
@Getter
@Setter
public class MedicamentoTransport {

	private String codigoCatmat;
	private Long doseFrequenciaTipo;
	private Integer doseFrequenciaQuantidade;
	private Long doseFrequenciaUnidadeMedida;
}
