/*
 * A lookup row for an eligible citizen's destination. Its id is assigned, not generated.
 */
package br.gov.bradebex.esus.model.atencaodomiciliar;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * The destination of a citizen found eligible for home care.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_tipo_elegivel")
public class TipoElegivel {

	@Id
	@Column(name = "co_tipo_elegivel")
	private Long id;
}
