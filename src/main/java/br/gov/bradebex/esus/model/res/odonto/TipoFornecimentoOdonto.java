/*
 * Maps tb_tipo_fornecim_odonto to an entity carrying just its key, with no generator, so callers
 * set the id themselves.
 */
package br.gov.bradebex.esus.model.res.odonto;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A supply given in a dental attendance.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_tipo_fornecim_odonto")
public class TipoFornecimentoOdonto {

	@Id
	@Column(name = "co_tipo_fornecim_odonto")
	private Long id;
}
