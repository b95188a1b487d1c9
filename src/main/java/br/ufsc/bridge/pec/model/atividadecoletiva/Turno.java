/*
 * Catalog entity with an assigned id; nothing generates it, so the caller sets it before persist.
 */
package br.ufsc.bridge.pec.model.atividadecoletiva;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A shift of the day.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_turno")
public class Turno {

	@Id
	@Column(name = "co_turno")
	private Long id;
}
