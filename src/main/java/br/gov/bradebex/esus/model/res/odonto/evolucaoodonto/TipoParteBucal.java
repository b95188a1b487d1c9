/*
 * Maps tb_tipo_parte_bucal to a key-only entity whose id is not generated here and is set by the
 * caller.
 */
package br.gov.bradebex.esus.model.res.odonto.evolucaoodonto;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A kind of part of the mouth; the ids are those of TipoParteBucalEnum.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_tipo_parte_bucal")
public class TipoParteBucal {

	@Id
	@Column(name = "co_tipo_parte_bucal")
	private Long id;
}
