/*
 * Holds one referral as a single flat type whose unused fields stay null. @NoArgsConstructor keeps
 * the no-argument constructor that @Builder alone would leave out, and reflective creation such as
 * BeanUtils.instantiateClass needs that constructor.
 */
package br.gov.bradebex.esus.cds.transport.dto.common;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A referral of an attendance: to a specialty with its risk, or a shared-care guide with its priority and CBO.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EncaminhamentoExternoTransport {

	private Long especialidade;
	private String hipoteseDiagnosticoCiap2;
	private String hipoteseDiagnosticoCid10;
	private Long classificacaoRisco;
	private Long classificacaoPrioridade;
	private String cboCodigo_2002;
}
