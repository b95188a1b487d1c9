/*
 * Both values are nullable Doubles, so a value that was never set is null and never zero.
 */
package br.gov.bradebex.esus.cds.transport.dto.common;

import lombok.Getter;
import lombok.Setter;

/**
 * The measurements taken in an attendance.
 */
@Getter
@Setter
public class MedicoesTransport {

	private Double peso;
	private Double altura;
}
