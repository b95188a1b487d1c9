/*
 * Maps the lookup table of transport-record origins to an entity whose id comes from the table's
 * data and is never generated.
 */
package br.ufsc.bridge.pec.model.transmissao;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * Where a transport record was made: LOCAL (1), in this installation, or received (2).
 */
@Getter
@Setter
@Entity
@Table(name = "tb_tipo_origem_dado_transp")
public class TipoOrigemDadoTransp {

	/**
	 * This is a boxed Long, so compare an origin id with LOCAL.equals rather than ==.
	 */
	public static final Long LOCAL = 1L;

	@Id
	@Column(name = "co_tipo_origem_dado_transp")
	private Long id;
}
