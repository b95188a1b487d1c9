/*
 * Maps tb_equipe with an identity key that the database fills on insert, so id stays null until
 * the entity is persisted; the INE is kept as text.
 */
package br.ufsc.bridge.pec.model.equipe;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A health team, by its INE.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_equipe")
public class Equipe {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_equipe")
	private Long id;

	@Column(name = "nu_ine")
	private String ine;
}
