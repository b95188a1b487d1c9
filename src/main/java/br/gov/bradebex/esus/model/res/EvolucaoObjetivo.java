/*
 * Maps the objective section of an attendance, including whether the citizen has special needs.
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
 * The objective section of a professional attendance.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_evolucao_objetivo")
public class EvolucaoObjetivo {

	/**
	 * Generated and linked by a many-to-one, unlike EvolucaoAvaliacao, whose id is the attendance
	 * id, so the mapping allows several rows per attendance.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_evolucao_objetivo")
	private Long id;

	@ManyToOne
	@JoinColumn(name = "co_atend_prof")
	private AtendimentoProfissional atendimentoProfissional;

	@Column(name = "st_necessidades_especiais")
	private Boolean necessidadesEspeciais;
}
