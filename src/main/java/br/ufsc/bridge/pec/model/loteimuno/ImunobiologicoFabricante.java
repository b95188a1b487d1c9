/*
 * Maps tb_imunobiologico_fabricante with an assigned key, the manufacturer's name and its RNDS
 * code as text; the id must be set before saving.
 */
package br.ufsc.bridge.pec.model.loteimuno;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A vaccine manufacturer, with its RNDS code.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_imunobiologico_fabricante")
public class ImunobiologicoFabricante {

	@Id
	@Column(name = "co_imunobiologico_fabricante")
	private Long id;

	@Column(name = "no_fabricante")
	private String nome;

	@Column(name = "co_rnds")
	private String codigoRnds;
}
