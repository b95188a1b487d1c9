/*
 * Maps tb_imunobiologico_lote: the lot number as text and a many-to-one link to its manufacturer
 * by co_imunobiologico_fabricante, under an identity key. Several lots may point at one
 * manufacturer, whose RNDS code is reached through fabricante.
 */
package br.ufsc.bridge.pec.model.loteimuno;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A lot of a vaccine, from a manufacturer.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_imunobiologico_lote")
public class ImunobiologicoLote {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_imunobiologico_lote")
	private Long id;

	@Column(name = "nu_lote")
	private String lote;

	@ManyToOne
	@JoinColumn(name = "co_imunobiologico_fabricante")
	private ImunobiologicoFabricante fabricante;
}
