/*
 * Maps a lookup row keyed by an assigned id with no generator; nothing but that key is mapped, so
 * only the id can be read.
 */
package br.gov.bradebex.esus.model.res;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * The kind of a professional attendance; the ids are those of TipoAtendimentoProfissionalEnum.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_tipo_atend_prof")
public class TipoAtendimentoProfissional {

	@Id
	@Column(name = "co_tipo_atend_prof")
	private Long id;
}
