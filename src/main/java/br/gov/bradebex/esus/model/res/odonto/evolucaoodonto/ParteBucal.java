/*
 * Maps tb_parte_bucal as an entity holding only its assigned key, used as the target of
 * evolution-to-part links.
 */
package br.gov.bradebex.esus.model.res.odonto.evolucaoodonto;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A part of the mouth (tooth, sextant, arch...).
 */
@Getter
@Setter
@Entity
@Table(name = "tb_parte_bucal")
public class ParteBucal {

	@Id
	@Column(name = "co_parte_bucal")
	private Long id;
}
