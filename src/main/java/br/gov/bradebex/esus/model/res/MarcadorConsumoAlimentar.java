/*
 * Maps a marker set with a generated key and reaches its answers through a one-way list keyed by
 * co_marcador_consumo_alimentar in the answer table.
 */
package br.gov.bradebex.esus.model.res;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * The food-intake markers recorded in a professional attendance.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_marcador_consumo_alimentar")
public class MarcadorConsumoAlimentar {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_marcador_consumo_alimentar")
	private Long id;

	/**
	 * The answer entity maps no field for that column, so this list is its only mapping; it loads
	 * lazily by JPA default.
	 */
	@OneToMany
	@JoinColumn(name = "co_marcador_consumo_alimentar")
	private List<MarcadorConsumoAlimentarResposta> respostas;
}
