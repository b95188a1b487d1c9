/*
 * Holds exam results for one citizen under a single-professional header. Validation cascades into
 * the header and its lotação fields. It rejects a null header, a null header date and a blank
 * uuidFicha. resultadosExames may be null.
 */
package br.gov.bradebex.esus.cds.transport.dto.complementarzikamicrocefalia;

import br.gov.bradebex.esus.cds.transport.dto.common.ResultadosExameTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.UnicaLotacaoHeaderTransport;

import java.util.Date;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FichaComplementarZikaMicrocefaliaTransport {

	@Valid
	@NotNull
	private UnicaLotacaoHeaderTransport headerTransport;
	@NotBlank
	private String uuidFicha;
	private Integer tpCdsOrigem;
	private Long turno;
	private String cnsCidadao;
	private String cpfCidadao;
	private Date dtNascimento;
	private Long sexo;
	private List<ResultadosExameTransport> resultadosExames;
}
