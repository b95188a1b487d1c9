package br.gov.bradebex.esus.cds.transport.dto.vacinacao;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FichaVacinacaoChildTransport {

	private Long turno;
	private String cnsCidadao;
	private String cpfCidadao;
}
