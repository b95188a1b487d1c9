/*
 * Maps a row of tb_nacionalidade by its key alone, so other entities can point at a nationality by
 * id.
 */
package br.ufsc.bridge.pec.model.cidadao;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A citizen's nationality (Brazilian, naturalized, foreign).
 */
@Getter
@Setter
@Entity
@Table(name = "tb_nacionalidade")
public class Nacionalidade {

	/**
	 * No generator is declared, so the id must be set before the entity is saved.
	 */
	@Id
	@Column(name = "co_nacionalidade")
	private Long id;
}
