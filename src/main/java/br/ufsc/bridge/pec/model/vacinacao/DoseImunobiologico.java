/*
 * Maps the dose lookup table to an entity with an assigned id and no other column, so rows are
 * referenced only by id.
 */
package br.ufsc.bridge.pec.model.vacinacao;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A vaccine dose.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_dose_imunobiologico")
public class DoseImunobiologico {

	@Id
	@Column(name = "co_dose_imunobiologico")
	private Long id;
}
