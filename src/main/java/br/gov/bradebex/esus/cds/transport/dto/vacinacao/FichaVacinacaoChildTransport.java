/*
 * Holds one citizen's vaccination attendance with its start and end times. Each element of vacinas
 * is one VacinaRowTransport, and the list is null until it is set.
 */
package br.gov.bradebex.esus.cds.transport.dto.vacinacao;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FichaVacinacaoChildTransport {

	private Long turno;
	private String cnsCidadao;
	private String cpfCidadao;
	private Date dtNascimento;
	private Long sexo;
	private Long localAtendimento;
	private Boolean viajante;
	private Boolean comunicanteHanseniase;
	private Long condicaoMaternal;
	private List<VacinaRowTransport> vacinas;
	private Date dataHoraInicialAtendimento;
	private Date dataHoraFinalAtendimento;
}
