/*
 * Records one citizen's attendance in a procedures form, with measurements in a nested
 * MedicoesTransport and procedures as code strings. The procedures list is null until set, and the
 * start and end times are Dates.
 */
package br.gov.bradebex.esus.cds.v630.dto.procedimento;

import br.gov.bradebex.esus.cds.transport.dto.common.MedicoesTransport;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One attendance of a procedures form.
 */
@Getter
@Setter
public class V630FichaProcedimentoChildTransport {

	private String cnsCidadao;
	private String cpfCidadao;
	private Long sexo;
	private Date dtNascimento;
	private Long turno;
	private Long localAtendimento;
	private Boolean statusEscutaInicialOrientacao;
	private MedicoesTransport medicoes;
	private Date dataHoraInicialAtendimento;
	private Date dataHoraFinalAtendimento;
	private List<String> procedimentos;
	private String uuidRnds;
}
