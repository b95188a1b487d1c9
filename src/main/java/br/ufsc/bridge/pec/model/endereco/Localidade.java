/*
 * Maps tb_localidade with an assigned key (no generator), the IBGE code kept as text, and a
 * many-to-one link to its state through co_uf.
 */
package br.ufsc.bridge.pec.model.endereco;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A municipality, by its IBGE code.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_localidade")
public class Localidade {

	@Id
	@Column(name = "co_localidade")
	private Long id;

	@Column(name = "co_ibge")
	private String ibge;

	@ManyToOne
	@JoinColumn(name = "co_uf")
	private Uf uf;
}
