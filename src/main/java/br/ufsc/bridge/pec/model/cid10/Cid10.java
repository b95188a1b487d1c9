/*
 * Catalog entity pairing an assigned numeric id with the separate CID-10 code, which is stored as
 * text.
 */
package br.ufsc.bridge.pec.model.cid10;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A CID-10 code.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_cid10")
public class Cid10 {

	@Id
	@Column(name = "co_cid10")
	private Long id;

	@Column(name = "co_codigo_cid10")
	private String codigoCid10;
}
