package br.gov.bradebex.esus.cds.transport.dto.avaliacaoelegibilidade;

import br.gov.bradebex.esus.cds.transport.dto.common.VariasLotacoesHeaderTransport;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FichaAvaliacaoElegibilidadeTransport {

	@Valid
	@NotNull
	private VariasLotacoesHeaderTransport headerTransport;
	@NotBlank
	private String uuidFicha;
	private Integer tpCdsOrigem;
	private Long turno;
	private String cnsCidadao;
	private String cpfCidadao;
}
