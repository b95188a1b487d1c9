/*
 * Maps tb_tipo_logradouro with an assigned key and the DNE code kept as a String, so any leading
 * zeros in it survive.
 */
package br.ufsc.bridge.pec.model.endereco;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A kind of street, with its DNE code.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_tipo_logradouro")
public class TipoLogradouro {

	@Id
	@Column(name = "co_tipo_logradouro")
	private Long id;

	@Column(name = "nu_dne")
	private String dne;
}
