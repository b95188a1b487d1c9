/*
 * Catalog entity pairing an assigned numeric id with the separate CIAP code, which is stored as
 * text.
 */
package br.ufsc.bridge.pec.model.ciap;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A CIAP-2 code.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_ciap")
public class Ciap {

	@Id
	@Column(name = "co_ciap")
	private Long id;

	@Column(name = "co_codigo_ciap")
	private String codigoCiap;
}
