/*
 * Input of TransportProcessorImpl.processTransportMigrated: the bytes are decoded by the type id,
 * and validado true skips validation.
 */
package br.gov.bradebex.esus.util.transport;

import lombok.Getter;
import lombok.Setter;

/**
 * A received payload with its data type, layout version and whether it was validated on receipt.
 */
@Getter
@Setter
public class TransportProcessorRequestDto {

	private byte[] dadoSerializado;
	private Long tipoDadoTransp;
	private String version;
	private Boolean validado;
}
