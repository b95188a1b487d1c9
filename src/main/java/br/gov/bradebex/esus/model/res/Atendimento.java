package br.gov.bradebex.esus.model.res;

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
 * An attendance of a citizen, on the citizen's record.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_atend")
public class Atendimento {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_atend")
	private Long id;

	@ManyToOne
	@JoinColumn(name = "co_prontuario")
	private Prontuario prontuario;
}
