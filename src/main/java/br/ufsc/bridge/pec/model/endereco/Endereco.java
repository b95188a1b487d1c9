/*
 * Groups address columns that are embedded into the table of whichever entity holds them, so each
 * owner table must have these column names. The street type and the municipality are many-to-one
 * links by foreign key, not copied text.
 */
package br.ufsc.bridge.pec.model.endereco;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import lombok.Getter;
import lombok.Setter;

/**
 * An address: of a citizen or of a health unit.
 */
@Getter
@Setter
@Embeddable
public class Endereco {

	@ManyToOne
	@JoinColumn(name = "co_tipo_logradouro")
	private TipoLogradouro tipoLogradouro;

	@Column(name = "no_logradouro")
	private String logradouro;

	/**
	 * Stored as text, so a number with letters or symbols fits.
	 */
	@Column(name = "nu_numero")
	private String numero;

	/**
	 * Boxed, so it may be null as well as true or false.
	 */
	@Column(name = "st_sem_numero")
	private Boolean semNumero;

	@Column(name = "ds_complemento")
	private String complemento;

	@Column(name = "no_bairro")
	private String bairro;

	@Column(name = "ds_ponto_referencia")
	private String pontoReferencia;

	@Column(name = "nu_cep")
	private String cep;

	@ManyToOne
	@JoinColumn(name = "co_localidade_endereco")
	private Localidade municipio;
}
