/*
 * Maps tb_tipo_dado_transp by key alone; the id is assigned, not generated, so a reference needs a
 * known id before use.
 */
package br.ufsc.bridge.pec.model.transmissao;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * The data type of a transport record; the ids are those of TipoDadoTranspEnum.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_tipo_dado_transp")
public class TipoDadoTransp {

	@Id
	@Column(name = "co_tipo_dado_transp")
	private Long id;
}
