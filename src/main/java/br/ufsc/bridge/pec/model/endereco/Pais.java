/*
 * Maps tb_pais by its key alone; the id has no generator, so it is set before saving.
 */
package br.ufsc.bridge.pec.model.endereco;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A country.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_pais")
public class Pais {

	@Id
	@Column(name = "co_pais")
	private Long id;
}
