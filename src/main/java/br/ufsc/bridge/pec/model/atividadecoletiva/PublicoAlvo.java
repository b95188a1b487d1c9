/*
 * Catalog entity with an assigned id; no generator is mapped, so a caller sets the id before
 * persist.
 */
package br.ufsc.bridge.pec.model.atividadecoletiva;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A target audience of group activities.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_publico_alvo")
public class PublicoAlvo {

	@Id
	@Column(name = "co_publico_alvo")
	private Long id;
}
