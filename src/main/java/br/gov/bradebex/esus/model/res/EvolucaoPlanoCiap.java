/*
 * Maps one plan CIAP entry with a database-generated key and an optional eager link to a procedure
 * row.
 */
package br.gov.bradebex.esus.model.res;

import br.ufsc.bridge.pec.model.procedimento.Procedimento;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A CIAP entry of a plan, with the procedure it stands for, if any.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_evolucao_plano_ciap")
public class EvolucaoPlanoCiap {

	/**
	 * IDENTITY means the database assigns the id on insert, so it stays null until the entity is
	 * flushed.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_evolucao_plano_ciap")
	private Long id;

	/**
	 * ManyToOne loads eagerly by JPA default; a null co_proced leaves this field null.
	 */
	@ManyToOne
	@JoinColumn(name = "co_proced")
	private Procedimento procedimento;
}
