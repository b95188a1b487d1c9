/*
 * Maps a lookup row whose key is assigned, not generated; no other column is mapped, so only its
 * id can be read.
 */
package br.gov.bradebex.esus.model.res;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * The kind of attendance; the ids are those of TipoAtendimentoDbEnum.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_tipo_atend")
public class TipoAtendimento {

	@Id
	@Column(name = "co_tipo_atend")
	private Long id;
}
