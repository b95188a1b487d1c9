/*
 * Wraps a single codigoSigtap value, kept as a String so that leading zeros survive.
 */
package br.gov.bradebex.esus.cds.transport.dto.common;

import lombok.Getter;
import lombok.Setter;

/**
 * An integrated care offer (OCI) requested in an attendance.
 */
@Getter
@Setter
public class SolicitacaoOciTransport {

	private String codigoSigtap;
}
