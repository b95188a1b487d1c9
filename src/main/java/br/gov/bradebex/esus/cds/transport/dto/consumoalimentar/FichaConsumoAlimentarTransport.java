/*
 * Identifies one citizen and lists the answers as pairs of question and answer codes. No field
 * carries validation annotations, so unlike the vaccination and visit masters, a null header or
 * uuid passes Bean Validation here.
 */
package br.gov.bradebex.esus.cds.transport.dto.consumoalimentar;

import br.gov.bradebex.esus.cds.transport.dto.common.UnicaLotacaoHeaderTransport;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The food-intake markers form of a professional attendance.
 */
@Getter
@Setter
public class FichaConsumoAlimentarTransport {

	private UnicaLotacaoHeaderTransport headerTransport;
	private String uuidFicha;
	private Integer tpCdsOrigem;
	private Long turno;
	private String cnsCidadao;
	private String cpfCidadao;
	private Date dtNascimento;
	private Long sexo;
	private Long localAtendimento;
	private List<RespostaConsumoAlimentarTransport> respostas;
}
