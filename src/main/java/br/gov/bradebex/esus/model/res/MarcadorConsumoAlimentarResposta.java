/*
 * Maps one answer as a pair of numeric codes, question and answer, under a generated key.
 */
package br.gov.bradebex.esus.model.res;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * The answer to one question of the food-intake markers.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_marcador_consumo_alimentar_resp")
public class MarcadorConsumoAlimentarResposta {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_marcador_consumo_alimentar_resp")
	private Long id;

	/**
	 * Both codes are plain Longs, not relations, so JPA does not check them against any table.
	 */
	@Column(name = "co_pergunta")
	private Long pergunta;

	@Column(name = "co_resposta")
	private Long resposta;
}
