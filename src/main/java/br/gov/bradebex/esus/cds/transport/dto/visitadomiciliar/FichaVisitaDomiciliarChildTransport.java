/*
 * Holds only the shift, the citizen's cns and cpf, and an outcome code for one visit; each may be
 * null.
 */
package br.gov.bradebex.esus.cds.transport.dto.visitadomiciliar;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FichaVisitaDomiciliarChildTransport {

	private Long turno;
	private String cnsCidadao;
	private String cpfCidadao;
	private Long desfecho;
}
