/*
 * Maps tb_prof with an identity key filled on insert and the CPF and CNS as separate String
 * columns; neither column is declared non-null here.
 */
package br.ufsc.bridge.pec.model.profissional;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A health professional.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_prof")
public class Profissional {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_prof")
	private Long id;

	@Column(name = "nu_cpf")
	private String cpf;

	@Column(name = "nu_cns")
	private String cns;
}
