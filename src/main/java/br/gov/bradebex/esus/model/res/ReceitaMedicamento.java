/*
 * Maps one prescribed medicine: a link to its attendance, a CATMAT code string, and the dose
 * frequency given as a type, a count and a unit code.
 */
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
 * A medicine prescribed in a professional attendance.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_receita_medicamento")
public class ReceitaMedicamento {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_receita_medicamento")
	private Long id;

	/**
	 * ManyToOne, so several prescriptions can share one attendance; it loads eagerly by JPA
	 * default.
	 */
	@ManyToOne
	@JoinColumn(name = "co_atend_prof")
	private AtendimentoProfissional atendimentoProfissional;

	@Column(name = "co_catmat")
	private String codigoCatmat;

	@Column(name = "tp_frequencia_dose")
	private Long doseFrequenciaTipo;

	/**
	 * An Integer count read together with the type and unit codes around it; all three are
	 * nullable wrappers.
	 */
	@Column(name = "nu_frequencia_dose")
	private Integer doseFrequenciaQuantidade;

	@Column(name = "tp_unidade_medida_frequencia")
	private Long doseFrequenciaUnidadeMedida;
}
