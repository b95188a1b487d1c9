/*
 * Maps tb_dado_transp with an identity key, many-to-one links to the data type and the origin
 * type, and the serialized payload as raw bytes. versao is text, revisao a boxed Integer, and
 * validado and cancelado are boxed Booleans, so each may be null.
 */
package br.ufsc.bridge.pec.model.transmissao;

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
 * A transport record: a thrift payload of a data type and layout version, with the uuid and
 * revision of its form.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_dado_transp")
public class DadoTransp {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_dado_transp")
	private Long id;

	@ManyToOne
	@JoinColumn(name = "co_tipo_dado_transp")
	private TipoDadoTransp tipoDadoTransporte;

	@ManyToOne
	@JoinColumn(name = "co_tipo_origem_dado_transp")
	private TipoOrigemDadoTransp tipoOrigemDadoTransp;

	/**
	 * Held whole in memory as a byte array whenever the row is loaded.
	 */
	@Column(name = "ds_dado_serializado")
	private byte[] dadoSerializado;

	@Column(name = "nu_versao")
	private String versao;

	@Column(name = "nu_uuid_ficha")
	private String uuidFicha;

	@Column(name = "nu_revisao")
	private Integer revisao;

	@Column(name = "st_validado")
	private Boolean validado;

	@Column(name = "st_cancelado")
	private Boolean cancelado;
}
