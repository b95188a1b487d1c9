/*
 * Maps tb_inep with an assigned key, with no generator, and the school's description in ds_inep.
 */
package br.ufsc.bridge.pec.model.inep;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A school, by its INEP code.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_inep")
public class Inep {

	@Id
	@Column(name = "co_inep")
	private Long id;

	@Column(name = "ds_inep")
	private String dsInep;
}
