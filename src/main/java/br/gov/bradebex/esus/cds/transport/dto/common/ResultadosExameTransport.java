/*
 * Holds one exam result with its three dates. @NoArgsConstructor keeps the no-argument constructor
 * that @Builder alone would leave out, and reflective creation through BeanUtils.instantiateClass
 * needs it.
 */
package br.gov.bradebex.esus.cds.transport.dto.common;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An exam whose specific result was recorded in an attendance.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ResultadosExameTransport {

	private String exame;
	private Date dataSolicitacao;
	private Date dataRealizacao;
	private Date dataResultado;
	private String resultadoExame;
}
