/*
 * Holds a plain pair of a code and a count. Both are wrapper types, so a count that was never set
 * is null rather than zero.
 */
package br.gov.bradebex.esus.cds.transport.dto.atendimentoodontologico;

import lombok.Getter;
import lombok.Setter;

/**
 * A procedure of a dental attendance and how many times it was done.
 */
@Getter
@Setter
public class ProcedimentoQuantidadeTransport {

	private String coMsProcedimento;
	private Integer quantidade;
}
