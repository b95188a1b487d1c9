/*
 * Catalog entity whose id has no generator, so a new row must be given its id before persist.
 */
package br.ufsc.bridge.pec.model.atividadecoletiva;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A health practice of group activities.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_pratica_saude")
public class PraticaSaude {

	@Id
	@Column(name = "co_pratica_saude")
	private Long id;
}
