/*
 * Maps an attendance's prenatal data, one row per attendance.
 */
package br.gov.bradebex.esus.model.res;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * The prenatal data of a professional attendance; its id is the attendance id.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_atend_prof_pre_natal")
public class AtendimentoProfissionalPreNatal {

	/**
	 * Not generated. It must be set to the attendance id before the row is saved.
	 */
	@Id
	@Column(name = "co_atend_prof")
	private Long id;

	@Column(name = "st_gravidez_planejada")
	private Boolean gravidezPlanejada;
}
