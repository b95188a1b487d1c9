/*
 * Maps a health unit row with a generated id, its CNES kept as text, and an address whose columns
 * live in the same table.
 */
package br.ufsc.bridge.pec.model.unidadesaude;

import br.ufsc.bridge.pec.model.endereco.Endereco;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A health unit, by its CNES.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_unidade_saude")
public class UnidadeSaude {

	/**
	 * IDENTITY means the database assigns the id on insert, so it stays null until the entity is
	 * persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_unidade_saude")
	private Long id;

	/**
	 * Kept as a String, so leading zeros of the code are kept.
	 */
	@Column(name = "nu_cnes")
	private String cnes;

	@Embedded
	private Endereco endereco;
}
