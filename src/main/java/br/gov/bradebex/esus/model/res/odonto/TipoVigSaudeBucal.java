/*
 * Maps tb_tipo_vig_saude_bucal as a key-only entity; since no generator is declared, a new
 * instance needs its id set explicitly.
 */
package br.gov.bradebex.esus.model.res.odonto;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A kind of oral-health surveillance.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_tipo_vig_saude_bucal")
public class TipoVigSaudeBucal {

	@Id
	@Column(name = "co_tipo_vig_saude_bucal")
	private Long id;
}
