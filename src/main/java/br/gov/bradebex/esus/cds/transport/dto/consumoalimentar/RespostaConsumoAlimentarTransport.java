/*
 * Both the question and its answer are nullable Long codes, and nothing here checks the pair.
 */
package br.gov.bradebex.esus.cds.transport.dto.consumoalimentar;

import lombok.Getter;
import lombok.Setter;

/**
 * The answer to one question of the food-intake markers.
 */
@Getter
@Setter
public class RespostaConsumoAlimentarTransport {

	private Long pergunta;
	private Long resposta;
}
