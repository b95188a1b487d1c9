/*
 * Catalog entity with an assigned numeric id and a separate occupation code, stored as text in
 * co_cbo_2002.
 */
package br.ufsc.bridge.pec.model.cbo;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * An occupation of the CBO.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_cbo")
public class Cbo {

	@Id
	@Column(name = "co_cbo")
	private Long id;

	@Column(name = "co_cbo_2002")
	private String cbo2002;
}
